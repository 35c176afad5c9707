/*
 * Shows a non-cancelable dialog with a title and a message that closes itself three seconds after
 * it becomes visible, then tells its host through CountdownDialogCallbacks. newInstance stores the
 * two texts in the fragment arguments. onCreateDialog first resolves the host (the parent fragment
 * if there is one, otherwise the context), then reads the arguments, binds the views and fills
 * them, and finally wraps the inflated layout in an AlertDialog. The timer is a Handler post armed
 * in onResume and cleared in onPause, so paused time does not count and the full three seconds
 * start again on the next resume.
 */
package com.dorvanor.conference.jollibee.views;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorvanor.conference.jollibee.R;

public class CountdownDialog extends DialogFragment {
    private static final String TAG = CountdownDialog.class.getSimpleName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * Host that receives onCountdownFinish. It is assigned in onCreateDialog, and the timer
     * callback relies on that having already run.
     */
    private CountdownDialog.CountdownDialogCallbacks mListener;
    private String mTitle, mMessage;
    private TextView mTitleText, mMessageText;
    /**
     * Created with the thread the fragment is constructed on; it holds the pending auto-close
     * between onResume and onPause.
     */
    private final Handler mHandler = new Handler();

    public interface CountdownDialogCallbacks {
        void onCountdownFinish();
    }

    public static CountdownDialog newInstance(String title, String message) {
        CountdownDialog dialog = new CountdownDialog();
        // Back press and outside taps can't close the dialog, so within this class the timer is
        // the only thing that dismisses it.
        dialog.setCancelable(false);

        // The texts go into the arguments rather than into fields, so they are still there when
        // the framework recreates the fragment.
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_countdown, null);

        try {
            // When shown from a child fragment manager the dialog reports to that fragment;
            // otherwise the activity context must implement the callbacks.
            if (getParentFragment() != null) {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (CountdownDialog.CountdownDialogCallbacks) getParentFragment();
            } else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (CountdownDialog.CountdownDialogCallbacks) getContext();
            }
        } catch (ClassCastException e) {
            // A host that lacks the interface fails here, at creation, instead of later when the
            // timer fires.
            Log.e(TAG, "Class doesn't implement interface", e);
            throw new RuntimeException(getContext().getClass().toString()
                    + " must implement CountdownDialogCallbacks");
        }

        // Order matters: the fields and views must be set before updateUi reads them.
        initializeVariables(view);
        setOnClickListeners();
        updateUi();

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onResume() {
        // This runs on every resume; onPause drops the pending close, so only one is queued.
        super.onResume();

        // Close the dialog on its own after three seconds and notify the listener
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog is dismissed before the host is told. The state-loss variant lets the
                // dismissal go through even if the host has already saved its state.
                try {
                    dismissAllowingStateLoss();
                    mListener.onCountdownFinish();
                } catch (NullPointerException e) {
                    // A NullPointerException from either call is printed and swallowed instead of
                    // propagating out of the handler.
                    e.printStackTrace();
                }
            }
        }, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending post on this handler, which here means only the
        // auto-close.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Expects the bundle written by newInstance; the keys must match the ones used there.
     */
    private void initializeVariables(View view) {
        final Bundle args = getArguments();
        mTitle = args.getString(ARG_TITLE);
        mMessage = args.getString(ARG_MESSAGE);

        mTitleText = view.findViewById(R.id.text_title);
        mMessageText = view.findViewById(R.id.text_message);
    }

    private void setOnClickListeners() {

    }

    private void updateUi() {
        // The title is hidden when it is null or only whitespace. For example, "  " trims to empty
        // and hides the title view. The message has no such check and is set exactly as given.
        if(mTitleText != null && mTitle != null && !mTitle.trim().isEmpty()) {
            mTitleText.setText(mTitle);
        }
        else {
            mTitleText.setVisibility(View.GONE);
        }

        mMessageText.setText(mMessage);
    }
}
