/*
 * Lets the user check and edit their e-mail and contact number before sharing them with the event.
 * The fields are prefilled from the signed-in Firebase user and from the app's current user.
 * Sharing writes both values as one map to the user's networking node under the event. When the
 * write succeeds and the host is DashboardActivity, it switches to NetworkingFragment.
 */
package com.dorvanor.conference.jollibee.fragments.networking;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.models.EventNetworking;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;

/**
 * The user's networking info (e-mail and contact number, from the account and profile) with a
 * share button: sharing writes it to the user's participant node in the event and opens the
 * networking lists.
 */
public class NetworkingInfoShareFragment extends ThemedFragment {
    public static final String TAG = "NetworkingInfoShareFragment";

    private EditText mEmailEdit, mContactNumberEdit;
    private Button mShareButton;

    public static NetworkingInfoShareFragment newInstance() {
        return new NetworkingInfoShareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_networking_info_share, container, false);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_networking), false);
        mEmailEdit = v.findViewById(R.id.edit_networking_email);
        mContactNumberEdit = v.findViewById(R.id.edit_networking_contact_number);
        mShareButton = v.findViewById(R.id.button_share_networking_info);

        // Either object may be null, and a missing one leaves its field empty for the user to fill
        // in.
        FirebaseUser firebaseUser = ConferenceApplication.getInstance().getFirebaseUser();
        User user = ConferenceApplication.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            mEmailEdit.setText(firebaseUser.getEmail());
        }
        if (user != null) {
            mContactNumberEdit.setText(user.getContactNumber());
        }
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareInfo();
            }
        });
        return v;
    }

    private void shareInfo() {
        // Stays disabled until the write completes, so repeated taps cannot start a second write.
        mShareButton.setEnabled(false);
        // Needs a loaded event and a signed-in user to build the node path. setValue replaces
        // whatever the node held with this map, and both values have their leading and trailing
        // spaces trimmed first.
        DatabaseTablesHelper.getEventParticipantNetworkingDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId(),
                ConferenceApplication.getInstance().getFirebaseUser().getUid())
                .setValue(EventNetworking.toMap(mEmailEdit.getText().toString().trim(), mContactNumberEdit.getText().toString().trim()))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // The write completes asynchronously. Once detached, neither the views nor
                        // the activity are touched, so the button is left disabled along with its
                        // discarded view.
                        if (!isAdded()) {
                            return;
                        }
                        mShareButton.setEnabled(true);
                        // On failure the entered values stay and the user can tap again, because
                        // the button was re-enabled above. On success with a host other than
                        // DashboardActivity, re-enabling the button is the only visible effect.
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "Sharing networking info failed", task.getException());
                            ToastUtil.makeToast(getActivity(), getString(R.string.error_message_networking_info));
                        } else if (getActivity() instanceof DashboardActivity) {
                            ((DashboardActivity) getActivity()).changeFragment(
                                    NetworkingFragment.newInstance(getString(R.string.label_networking)), NetworkingFragment.TAG, false);
                        }
                    }
                });
    }
}
