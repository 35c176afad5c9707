/*
 * Shows the networking access screen, whose layout holds one button. When the fragment is hosted
 * by DashboardActivity, tapping the button asks that activity to replace this screen with
 * NetworkingInfoShareFragment. The toolbar title is reset to the networking label each time the
 * view is built. NetworkingFragment sends the user back here after its edit screen reports
 * success.
 */
package com.dorvanor.conference.jollibee.fragments.networking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;

public class NetworkingAccessFragment extends ThemedFragment{


    /**
     * Create a new instance of this fragment
     * @return A new instance of fragment NetworkingAccessFragment.
     */

    public static NetworkingAccessFragment newInstance(){
        NetworkingAccessFragment fragment = new NetworkingAccessFragment();
        // The bundle stays empty, so getArguments() is non-null in onCreate but holds no values to
        // read.
        Bundle args = new Bundle();



        fragment.setArguments(args);
        return fragment;
    }

    /*
     * ====================== LIFECYCLES ======================
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            /**
             * TODO Here, we would get arguments from the previous fragment.
             */
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_networking_access, container, false);

        Button btn = v.findViewById(R.id.button_network_access);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Under any other host the tap does nothing, and this check is what makes the cast
                // below valid.
                if (getActivity() instanceof DashboardActivity){
                    NetworkingInfoShareFragment networkingInfoShareFragment = NetworkingInfoShareFragment.newInstance();
                    ((DashboardActivity)getActivity()).changeFragment(networkingInfoShareFragment, NetworkingInfoShareFragment.TAG, false);
                }
            }
        });


        // Since this runs in onCreateView rather than onCreate, the title is restored whenever the
        // view is rebuilt.
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_networking), false);

        return v;
    }

}
