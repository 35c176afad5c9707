/*
 * Shows a zoomable map image of the event's activity areas, loaded from a URI given when the
 * fragment is created. The URI travels through the arguments as a string and is parsed back in
 * onCreate. onCreateView finds the views, sets the toolbar title and starts the load. Picasso fits
 * the image into the PhotoView, and its callback hides the progress bar and then hides or shows
 * the empty-state text depending on whether loading succeeded.
 */
package com.dorvanor.conference.jollibee.fragments.info;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Callback;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.StorageHelper;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;

import uk.co.senab.photoview.PhotoView;

/**
 * The fragment that displays activity areas for the conference.
 */

public class ActivityAreaFragment extends ThemedFragment {
    private static final String TAG = "ActivityAreaFragment";
    /**
     * Key under which newInstance stores the URI string and onCreate reads it back.
     */
    private static final String ARG_URI = "uri";
    private PhotoView mActivityAreaMapPhotoView;
    private StorageReference activityAreaReference;
    private TextView textViewEmptyStateText;
    private ProgressBar progressBar;

    private Uri activityAreaUri;

    public static ActivityAreaFragment newInstance(Uri uri) {
        ActivityAreaFragment activityAreaFragment = new ActivityAreaFragment();
        Bundle bundle = new Bundle();
        // A null uri throws NullPointerException here, since toString is called on it directly.
        bundle.putString(ARG_URI, uri.toString());
        activityAreaFragment.setArguments(bundle);
        return activityAreaFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments activityAreaUri stays null and is passed to Picasso as it is.
            activityAreaUri = Uri.parse(arguments.getString(ARG_URI));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_activity_area, container, false);
        mActivityAreaMapPhotoView = fragmentView.findViewById(R.id.photo_view_activity_area_map);
        textViewEmptyStateText = fragmentView.findViewById(R.id.textview_empty_state_text);
        progressBar = fragmentView.findViewById(R.id.progress_bar);

        // Any exception while building the storage reference is printed and leaves
        // activityAreaReference null; the view is still returned and the image load still runs.
        try {
            activityAreaReference = StorageHelper.getStorageRefForReadingActivityArea(ConferenceApplication
                    .getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_activity_area), false);

        // The load starts once for each created view, so a rebuilt view loads the image again.
        getImageUri();

        return fragmentView;
    }

    private void getImageUri() {
        progressBar.setVisibility(View.VISIBLE);
        // fit() waits until the PhotoView has been measured and resizes the image to its bounds;
        // centerInside keeps the whole image visible without cropping.
        ConferenceApplication.sPicasso
                .load(activityAreaUri)
                .fit()
                .centerInside()
                .into(mActivityAreaMapPhotoView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                        // getActivity() returns null once the fragment is detached; the
                        // NullPointerException that follows is caught, so a late callback ends
                        // without touching the views.
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textViewEmptyStateText.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // The progress bar makes way for the empty-state text.
                        Log.d(TAG, "Image loading failed");
                        textViewEmptyStateText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }
}
