package com.dorvanor.conference.jollibee.fragments.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;

/**
 * The drawer's first screen, Info: entries for my profile, the activity area and the evaluation
 * form. An entry whose screen is not in the build yet holds one comment line naming its issue;
 * that issue puts the call in place of the line.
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
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_info), false);
        return view;
    }

    private void onMyProfileClicked() {
        // [PROFILE] startActivity(EditProfileActivity.newIntent(getActivity()).putExtra(EditProfileActivity.FROM_FRAGMENT, true));
    }

    private void onActivityAreaClicked() {
        // [CONTENT] FragmentNavigationHelper.changeFragment(getActivity(), ActivityAreaFragment.newInstance(<the event's activity-area image Uri: StorageHelper.getStorageRefForReadingActivityArea(..).getDownloadUrl(), kept by ConstantsHelper.setPrefsActivityAreaUri>));
    }

    private void onEvaluationFormClicked() {
        FragmentNavigationHelper.changeFragment(getActivity(), FeedbackFragment.newInstance(getString(R.string.label_info_evaluation_form)));
    }
}
