/*
 * Shows a non-cancelable dialog with up to two buttons; its title, message and button labels come
 * from the arguments, and presses are reported to the host through CustomDialogCallbacks.
 * newInstance packs the four strings into the arguments. onCreateDialog resolves the host, then
 * initializeVariables reads the strings and binds the views, setOnClickListeners wires the buttons
 * and updateUi fills or hides each view. The inflated layout is then wrapped in an AlertDialog.
 * Each button notifies the host first and then dismisses the dialog.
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

public class CustomDialog extends DialogFragment {
    private static final String TAG = CustomDialog.class.getSimpleName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_NEGATIVE_BUTTON_MESSAGE = "negativeButtonMessage";
    private static final String ARG_POSITIVE_BUTTON_MESSAGE = "positiveButtonMessage";

    /**
     * Host resolved in onCreateDialog. The button listeners call it, and those listeners are
     * attached only after it has been assigned.
     */
    private CustomDialog.CustomDialogCallbacks mListener;
    private String mTitle, mMessage, mPositiveButtonMessage, mNegativeButtonMessage;
    private TextView mTitleText, mMessageText, mPositiveButtonText, mNegativeButtonText;

    public interface CustomDialogCallbacks {
        void onNegativePressed();

        void onPositivePressed();
    }

    public static CustomDialog newInstance(String title, String message, String negativeButtonMessage,
                                                                 String positiveButtonMessage) {
        CustomDialog dialog = new CustomDialog();
        // With cancel disabled, back press and outside taps do nothing, so the visible buttons are
        // how the user leaves the dialog.
        dialog.setCancelable(false);

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        // The parameter order is negative then positive; swapping them at a call site swaps the
        // button labels and raises no error.
        args.putString(ARG_NEGATIVE_BUTTON_MESSAGE, negativeButtonMessage);
        args.putString(ARG_POSITIVE_BUTTON_MESSAGE, positiveButtonMessage);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_neutral_custom, null);

        try {
            // A parent fragment takes priority as the host; without one, the activity context must
            // implement the callbacks.
            if (getParentFragment() != null) {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (CustomDialog.CustomDialogCallbacks) getParentFragment();
            } else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (CustomDialog.CustomDialogCallbacks) getContext();
            }
        } catch (ClassCastException e) {
            // The message names the context class even when the failing cast was on the parent
            // fragment.
            Log.e(TAG, "Class doesn't implement interface", e);
            throw new RuntimeException(getContext().getClass().toString()
                    + " must implement CustomDialogCallbacks");
        }

        // The views are bound before listeners are attached and before updateUi reads them, so
        // these three calls must keep this order.
        initializeVariables(view);
        setOnClickListeners();
        updateUi();

        builder.setView(view);

        return builder.create();
    }

    private void initializeVariables(View view) {
        final Bundle args = getArguments();
        mTitle = args.getString(ARG_TITLE);
        mMessage = args.getString(ARG_MESSAGE);
        // A key missing from the bundle yields null, and updateUi treats null as "hide this view".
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
                // The host runs its handler before the dismissal. The state-loss variant lets the
                // dismissal go through even after the host's state has been saved.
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
     * A null title hides the title view, as a null label hides a button; an empty label leaves the
     * button visible with no text.
     */
    private void updateUi() {
        if(mTitle != null) {
            mTitleText.setText(mTitle);
        }
        else {
            mTitleText.setVisibility(View.GONE);
        }

        // The message view is never hidden; a null message leaves it visible with no text.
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
