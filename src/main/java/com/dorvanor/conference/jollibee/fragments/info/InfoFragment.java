/*
 * Shows the Info menu and routes each of its three entries. My profile opens EditProfileActivity
 * with FROM_FRAGMENT set; the evaluation form switches to FeedbackFragment. For the activity area,
 * the map's Uri is taken from the preferences when one is stored there. Otherwise its Firebase
 * Storage download URL is requested, stored in the preferences and then shown in
 * ActivityAreaFragment, so after the first successful fetch later taps skip the network.
 */
package com.dorvanor.conference.jollibee.fragments.info;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.info.EditProfileActivity;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;

/**
 * The drawer's first screen, Info: entries for my profile, the activity area and the evaluation
 * form.
 */
public class InfoFragment extends ThemedFragment {

    public static final String TAG = "InfoFragment";

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        view.findViewById(R.id.text_info_my_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyProfileClicked();
            }
        });
        view.findViewById(R.id.text_info_activity_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActivityAreaClicked();
            }
        });
        view.findViewById(R.id.text_info_evaluation_form).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEvaluationFormClicked();
            }
        });
        // The title is set on every view creation, so returning to this screen resets the toolbar.
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_info), false);
        return view;
    }

    private void onMyProfileClicked() {
        // FROM_FRAGMENT is passed as true for EditProfileActivity to read.
        startActivity(EditProfileActivity.newIntent(getActivity()).putExtra(EditProfileActivity.FROM_FRAGMENT, true));
    }

    private void onActivityAreaClicked() {
        // The Uri is kept until EditProfileActivity switches the event.
        String activityAreaUri = ConstantsHelper.getPrefsActivityAreaUri(getActivity());
        // An empty stored value counts as no saved Uri, so the download URL is requested instead.
        if (!activityAreaUri.isEmpty()) {
            FragmentNavigationHelper.changeFragment(getActivity(), ActivityAreaFragment.newInstance(Uri.parse(activityAreaUri)));
            return;
        }
        // The storage request runs asynchronously, and its listeners may fire after this fragment
        // was removed.
        StorageHelper.getStorageRefForReadingActivityArea(ConferenceApplication.getInstance().getRootFirebaseStorage(),
                ConstantsHelper.getPrefsEventId(getActivity())).getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // Works only while attached, since a detached fragment has no activity for
                        // the preferences or the fragment change. In that case the Uri is not
                        // stored either, so the next tap requests it again.
                        if (isAdded()) {
                            ConstantsHelper.setPrefsActivityAreaUri(getActivity(), uri.toString());
                            FragmentNavigationHelper.changeFragment(getActivity(), ActivityAreaFragment.newInstance(uri));
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The failure is logged even when the fragment is gone; the toast needs it
                        // attached.
                        Log.e(TAG, "No activity area map", e);
                        if (isAdded()) {
                            ToastUtil.makeToast(getActivity(), getString(R.string.message_no_activity_area));
                        }
                    }
                });
    }

    private void onEvaluationFormClicked() {
        FragmentNavigationHelper.changeFragment(getActivity(), FeedbackFragment.newInstance(getString(R.string.label_info_evaluation_form)));
    }
}
