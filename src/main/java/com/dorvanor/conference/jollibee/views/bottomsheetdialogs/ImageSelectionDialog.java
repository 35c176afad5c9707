/*
 * Inflates dialog_image_selection and wires its text_take_photo and text_camera_roll rows to the
 * two callback methods. The listener is resolved inside onCreateView, so it is looked up again
 * each time the view is created. The lookup uses getParentFragment first and falls back to
 * getContext. The sheet itself takes no action on a tap beyond calling the host.
 */
package com.dorvanor.conference.jollibee.views.bottomsheetdialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvanor.conference.jollibee.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet that asks where a post's photo comes from: the camera or the camera roll. Presses
 * go to the host (the parent fragment, else the activity), which must implement the nested
 * callbacks and dismisses the sheet itself.
 */
public class ImageSelectionDialog extends BottomSheetDialogFragment {
    private static final String TAG = ImageSelectionDialog.class.getSimpleName();

    /**
     * Set in onCreateView before the click listeners that read it are attached, so a tap always
     * finds it set.
     */
    private ImageSelectionDialogCallbacks mListener;

    public interface ImageSelectionDialogCallbacks {
        void onTakePhotoPressed();

        void onCameraRollPressed();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_image_selection, container, false);

        // The cast is checked here, so a host lacking the interface fails when the sheet's view is
        // created, not at the first tap.
        try {
            if (getParentFragment() != null) {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (ImageSelectionDialogCallbacks) getParentFragment();
            } else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (ImageSelectionDialogCallbacks) getContext();
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Class doesn't implement interface", e);
            // Rethrown unchecked, so showing the sheet from such a host ends with a
            // RuntimeException.
            throw new RuntimeException(getContext().getClass().toString()
                    + " must implement ImageSelectionDialog.ImageSelectionDialogCallbacks");
        }

        view.findViewById(R.id.text_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row calls the host synchronously with no arguments; which row was tapped is
                // told only by which method runs.
                mListener.onTakePhotoPressed();
            }
        });
        view.findViewById(R.id.text_camera_roll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCameraRollPressed();
            }
        });
        return view;
    }
}
