/*
 * Shows the networking user lists as two tabs in a ViewPager, with toolbar actions to edit the
 * user's networking details or scan a QR code. onCreateView only inflates the layout, sets the
 * title and caches the views and host activity. onStart then fills the pager with a fresh adapter.
 * The edit screen's result comes back through onActivityResult, where a success hands the
 * dashboard over to NetworkingAccessFragment.
 */
package com.dorvanor.conference.jollibee.fragments.networking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.activities.networking.NetworkingUpdateInfoActivity;
import com.dorvanor.conference.jollibee.adapters.pageadapters.NetworkingListPageAdapter;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

public class NetworkingFragment extends ThemedFragment {
    public static final String TAG = "NetworkingFragment";

    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    private NetworkingListPageAdapter networkingListPageAdapter;

    private String title;
    /**
     * Request code for the edit screen; a RESULT_OK under it leads back to the access screen.
     */
    public static final int REQUEST_CODE_REVOKE = 1;

    private Activity mActivity;
    /**
     * Request code for the QR scan, which onActivityResult only logs.
     */
    public static final int REQUEST_CODE_NETWORKING = 2;


    /**
     * Create a new instance of this fragment
     * @return A new instance of fragment NetworkingFragment.
     */
    public static NetworkingFragment newInstance(String title){
        NetworkingFragment fragment = new NetworkingFragment();
        Bundle args = new Bundle();
        args.putString("title", title);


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
        View v = inflater.inflate(R.layout.fragment_networking, container, false);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);


        // Uses the same key as newInstance. A missing key gives an empty title, while null
        // arguments leave title unchanged, which is null on first creation.
        if(getArguments() != null){
            title = getArguments().getString("title", "");
        }
        FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);

        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) v.findViewById(R.id.tabs);
        // Cached for later use: setupViewPager loads the heart drawable from it, and
        // onActivityResult checks its type.
        mActivity = getActivity();

        return v;
    }

    /**
     * Sets up the view pager
     *
     * @param viewPager
     */
    private void setupViewPager(ViewPager viewPager) {
        // onStart may run when the fragment is not added, and getChildFragmentManager and the
        // drawable lookup need it to be added, so setup is skipped instead.
        if(!isAdded()){
            android.util.Log.w(TAG, "Fragment is no longer added. Ignoring view pager set up");
            return;
        }
        networkingListPageAdapter = new NetworkingListPageAdapter(getChildFragmentManager());

        // Tab 0 lists all users (flag false) under the ALL label. Tab 1 gets flag true and an
        // empty label, so the heart icon set below is its only marker.
        networkingListPageAdapter.addFragment(NetworkingUserListFragment.newInstance(false), "ALL");
        networkingListPageAdapter.addFragment(NetworkingUserListFragment.newInstance(true), "");
        networkingListPageAdapter.notifyDataSetChanged();

        viewPager.setAdapter(networkingListPageAdapter);
        mTabLayout.setupWithViewPager(viewPager);
        Drawable icon;
        // setupWithViewPager makes one tab per page, so with two pages tab 1 exists. The drawable
        // is tinted with the event primary colour before being attached.
        if(mTabLayout.getTabAt(1)!=null){
            icon = ContextCompat.getDrawable(mActivity, R.drawable.ic_heart_puple_small);
            ThemeUtil.tintDrawableColor(icon, mThemeUtil.getPrefsEventPrimaryColor());
            mTabLayout.getTabAt(1).setIcon(icon);
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so each return to this fragment builds a new adapter and new list
        // fragments.
        setupViewPager(mViewPager);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_networking, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.item_edit_networking:{
                startActivityForResult(new Intent(getContext(), NetworkingUpdateInfoActivity.class), REQUEST_CODE_REVOKE);
                return true;
            }
            case R.id.item_scan_qr:
                startActivityForResult(ScanQrWithToolbarActivity.newIntent(getContext(), ScanQrWithToolbarActivity.SCAN_TYPE_NETWORKING), REQUEST_CODE_NETWORKING);
                return true;
            default:
                android.util.Log.w(TAG, "No implementation yet for menu item: " + itemId);
                break;
        }

        // Unknown items return false, leaving them to other handlers.
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        android.util.Log.d(TAG, "In onActivityResult(...)");
        Log.e(TAG, "Calling on Activity Result");
        Log.e(TAG, "Result Code: " + resultCode);
        Log.e(TAG, "REquest Code: " + requestCode);

        // Only a RESULT_OK from the edit screen changes the UI, and only under DashboardActivity;
        // other results are logged.
        if(requestCode == REQUEST_CODE_REVOKE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.e("TAG", "Revoke Access");
                if(mActivity instanceof DashboardActivity){
                    NetworkingAccessFragment networkingAccessFragment = NetworkingAccessFragment.newInstance();
                    ((DashboardActivity)mActivity).changeFragment(networkingAccessFragment, "NetworkingAccessFragment", false);
                }

            } else {
                android.util.Log.i(TAG, "User did not update the filter list. Doing nothing");
            }
        } else {
            // QR scan results and any other request code end here with a log line only.
            Log.e(TAG, "Go here");

        }

    }

}
