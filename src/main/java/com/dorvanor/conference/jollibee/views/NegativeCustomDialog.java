/*
 * Shows a non-cancelable dialog with up to two buttons built from the dialog_negative_custom
 * layout, and reports which button was pressed through NegativeCustomDialogCallbacks. The flow
 * matches the other custom dialogs: newInstance puts title, message and both labels in the
 * arguments. onCreateDialog resolves the host, reads the arguments, binds the views, wires the
 * buttons and applies the texts in that order, then wraps the view in an AlertDialog. A press
 * first calls the host and then dismisses the dialog.
 */
package com.dorvanor.conference.jollibee.views;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorvanor.conference.jollibee.R;

public class NegativeCustomDialog extends DialogFragment {
    private static final String TAG = NegativeCustomDialog.class.getSimpleName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_NEGATIVE_BUTTON_MESSAGE = "negativeButtonMessage";
    private static final String ARG_POSITIVE_BUTTON_MESSAGE = "positiveButtonMessage";

    /**
     * Assigned once in onCreateDialog from either the parent fragment or the context; both button
     * listeners read it.
     */
    private NegativeCustomDialog.NegativeCustomDialogCallbacks mListener;
    private String mTitle, mMessage, mPositiveButtonMessage, mNegativeButtonMessage;
    private TextView mTitleText, mMessageText, mPositiveButtonText, mNegativeButtonText;

    public interface NegativeCustomDialogCallbacks {
        void onNegativePressed();

        void onPositivePressed();
    }

    public static NegativeCustomDialog newInstance(String title, String message, String negativeButtonMessage,
                                                   String positiveButtonMessage) {
        NegativeCustomDialog dialog = new NegativeCustomDialog();
        // Back press and outside taps are ignored, so the dialog stays open until a button is
        // pressed or the host dismisses it.
        dialog.setCancelable(false);

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        // Labels are stored negative first, matching the parameter order; a caller that passes
        // them swapped gets the labels on the wrong buttons.
        args.putString(ARG_NEGATIVE_BUTTON_MESSAGE, negativeButtonMessage);
        args.putString(ARG_POSITIVE_BUTTON_MESSAGE, positiveButtonMessage);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_negative_custom, null);

        try {
            // The parent fragment is checked first, so a dialog shown from a child fragment
            // manager reports there and not to the activity.
            if (getParentFragment() != null) {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (NegativeCustomDialog.NegativeCustomDialogCallbacks) getParentFragment();
            } else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (NegativeCustomDialog.NegativeCustomDialogCallbacks) getContext();
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Class doesn't implement interface", e);
            // The cast failure is rethrown unchecked, so a host without the interface crashes at
            // creation rather than on the first press.
            throw new RuntimeException(getContext().getClass().toString()
                    + " must implement NegativeCustomDialogCallbacks");
        }

        // Binding, wiring and filling depend on each other, so these three calls must stay in this
        // order.
        initializeVariables(view);
        setOnClickListeners();
        updateUi();

        builder.setView(view);

        return builder.create();
    }

    private void initializeVariables(View view) {
        final Bundle args = getArguments();
        // The keys must match the ones written in newInstance, or the values read back as null and
        // the matching views are hidden.
        mTitle = args.getString(ARG_TITLE);
        mMessage = args.getString(ARG_MESSAGE);
        mPositiveButtonMessage = args.getString(ARG_POSITIVE_BUTTON_MESSAGE);
        mNegativeButtonMessage = args.getString(ARG_NEGATIVE_BUTTON_MESSAGE);

        mTitleText = view.findViewById(R.id.text_title);
        mMessageText = view.findViewById(R.id.text_message);
        mPositiveButtonText = view.findViewById(R.id.text_button_positive);
        mNegativeButtonText = view.findViewById(R.id.text_button_negative);
    }

    private void setOnClickListeners() {
        mNegativeButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is notified before the dismissal. The state-loss variant lets the
                // dismissal commit even if the host has already saved its state.
                mListener.onNegativePressed();
                dismissAllowingStateLoss();
            }
        });

        mPositiveButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPositivePressed();
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * The title and a button are hidden only when their text is null; an empty string keeps them
     * visible but blank.
     */
    private void updateUi() {
        if(mTitle != null) {
            mTitleText.setText(mTitle);
        }
        else {
            mTitleText.setVisibility(View.GONE);
        }

        // The message is applied as given and its view is never hidden, even when the message is
        // null.
        mMessageText.setText(mMessage);

        if(mPositiveButtonMessage != null) {
            mPositiveButtonText.setText(mPositiveButtonMessage);
        }
        else {
            mPositiveButtonText.setVisibility(View.GONE);
        }

        if(mNegativeButtonMessage != null) {
            mNegativeButtonText.setText(mNegativeButtonMessage);
        }
        else {
            mNegativeButtonText.setVisibility(View.GONE);
        }
    }
}
