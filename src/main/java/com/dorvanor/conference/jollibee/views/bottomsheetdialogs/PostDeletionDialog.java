/*
 * Binds the delete and cancel rows of dialog_post_deletion to the two methods of a host found when
 * the view is created. The host lookup prefers the parent fragment and falls back to the Context.
 * A host of the wrong type ends view creation with a RuntimeException. Neither row closes the
 * sheet or acts on a post itself.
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
 * Bottom sheet that offers to delete a post. Presses go to the host (the parent fragment, else
 * the activity), which must implement PostDeletionDialogCallbacks and dismisses the sheet itself.
 */
public class PostDeletionDialog extends BottomSheetDialogFragment {
    private static final String TAG = PostDeletionDialog.class.getSimpleName();

    /**
     * Resolved in onCreateView before either click listener is attached, so the listeners never
     * see it unset.
     */
    private PostDeletionDialogCallbacks mListener;

    public interface PostDeletionDialogCallbacks {
        void onDeletePressed();

        void onCancelPressed();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_post_deletion, container, false);

        // Checking the cast up front makes a wrongly typed host fail when the sheet is shown
        // rather than on a tap.
        try {
            if (getParentFragment() != null) {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (PostDeletionDialogCallbacks) getParentFragment();
            } else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (PostDeletionDialogCallbacks) getContext();
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Class doesn't implement interface", e);
            throw new RuntimeException(getContext().getClass().toString()
                    + " must implement PostDeletionDialogCallbacks");
        }

        view.findViewById(R.id.text_delete_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reports the choice; the deletion itself is left to the host.
                mListener.onDeletePressed();
            }
        });
        view.findViewById(R.id.text_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is reported through its own callback instead of dismissing here, so the
                // host closes the sheet on both paths.
                mListener.onCancelPressed();
            }
        });
        return view;
    }
}
