/*
 * Shows a non-cancelable confirmation dialog that carries a PollAnswers object and hands it back
 * to the host when the positive button is pressed. newInstance puts the four strings and the
 * parcelable into the arguments. onCreateDialog resolves the host, reads everything back while
 * binding the views, wires the buttons and fills or hides the views, then wraps the inflated
 * dialog_neutral_custom layout in an AlertDialog. The negative press only notifies the host. The
 * positive press passes the stored answers through onPositivePressed, and either press then
 * dismisses the dialog.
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
import com.dorvanor.conference.jollibee.models.polls.PollAnswers;

public class PollCustomDialog extends DialogFragment {
    private static final String TAG = PollCustomDialog.class.getSimpleName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_NEGATIVE_BUTTON_MESSAGE = "negativeButtonMessage";
    private static final String ARG_POSITIVE_BUTTON_MESSAGE = "positiveButtonMessage";

    /**
     * Host that receives both presses; assigned in onCreateDialog before any listener that uses it
     * is attached.
     */
    private PollCustomDialog.CustomDialogCallbacks mListener;
    private String mTitle, mMessage, mPositiveButtonMessage, mNegativeButtonMessage;
    private TextView mTitleText, mMessageText, mPositiveButtonText, mNegativeButtonText;
    /**
     * The answers restored from the arguments. They reach the host unchanged through the positive
     * callback, and this class never reads them itself.
     */
    private PollAnswers pollAnswers;

    public interface CustomDialogCallbacks {
        void onNegativePressed();

        void onPositivePressed(PollAnswers pollAnswers);
    }

    public static PollCustomDialog newInstance(String title, String message, String negativeButtonMessage,
                                               String positiveButtonMessage, PollAnswers pollAnswers) {
        PollCustomDialog dialog = new PollCustomDialog();
        // Back press and outside taps are ignored, so the dialog closes only on a button press or
        // when the host dismisses it.
        dialog.setCancelable(false);

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_NEGATIVE_BUTTON_MESSAGE, negativeButtonMessage);
        args.putString(ARG_POSITIVE_BUTTON_MESSAGE, positiveButtonMessage);
        // Stored under the same "answer" key that initializeVariables reads back. Keeping the
        // answers in the arguments means they survive the fragment being recreated.
        args.putParcelable("answer", pollAnswers);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_neutral_custom, null);

        try {
            // A parent fragment takes priority; otherwise the activity context must implement
            // PollCustomDialog.CustomDialogCallbacks.
            if (getParentFragment() != null) {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (PollCustomDialog.CustomDialogCallbacks) getParentFragment();
            } else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (PollCustomDialog.CustomDialogCallbacks) getContext();
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Class doesn't implement interface", e);
            // The message names the context class even when the cast that failed was on the parent
            // fragment.
            throw new RuntimeException(getContext().getClass().toString()
                    + " must implement PollCustomDialog.CustomDialogCallbacks");
        }

        // Binding must come before listener wiring and updateUi, since both use the bound views
        // and the fields read here.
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
        mPositiveButtonMessage = args.getString(ARG_POSITIVE_BUTTON_MESSAGE);
        mNegativeButtonMessage = args.getString(ARG_NEGATIVE_BUTTON_MESSAGE);

        mTitleText = view.findViewById(R.id.text_title);
        mMessageText = view.findViewById(R.id.text_message);
        mPositiveButtonText = view.findViewById(R.id.text_button_positive);
        mNegativeButtonText = view.findViewById(R.id.text_button_negative);

        // A bundle without the "answer" entry yields null here, and that null is what the positive
        // callback receives.
        pollAnswers = args.getParcelable("answer");
    }

    private void setOnClickListeners() {
        mNegativeButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onNegativePressed();
                dismissAllowingStateLoss();
            }
        });

        mPositiveButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same PollAnswers instance read from the arguments is passed to the host
                // before the dismissal; the state-loss variant lets the dismissal go through after
                // the host has saved its state.
                mListener.onPositivePressed(pollAnswers);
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

        // The message view is never hidden; a null message just shows empty text.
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
