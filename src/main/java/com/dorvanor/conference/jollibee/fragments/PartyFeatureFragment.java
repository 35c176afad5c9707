/*
 * Shows a screen whose background flashes between white and black while the event's party flag is
 * true, but only after the user accepts a photosensitivity warning. onCreateView reads the
 * starting flag from the event cached in the application and shows the warning dialog, whose
 * buttons call back into this fragment. Continue starts the flashing if the flag is already on and
 * attaches a database listener on the flag, which then starts or stops the flashing as the value
 * changes. The flashing is one runnable that reposts itself on a shared Handler, so removing its
 * callbacks from that Handler ends it; onStop does this and detaches the listener, and onStart
 * attaches it again.
 */
package com.dorvanor.conference.jollibee.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.views.NegativeCustomDialog;

public class PartyFeatureFragment extends Fragment implements NegativeCustomDialog.NegativeCustomDialogCallbacks {
    private RelativeLayout rootLayout;
    private Activity mActivity;
    private TextView textViewPlaceholder;
    private Handler mHandler;
    /**
     * Milliseconds between colour flips, so a full white-black-white cycle takes 200 ms, about
     * five flashes a second.
     */
    private static int BLINK_DELAY = 100;
    private boolean isFromStop = false;
    private int mCurrentBrightness = 0;
    /**
     * Starts from the cached event in onCreateView and is then overwritten by each Boolean the
     * database listener delivers.
     */
    private Boolean isPartyFeatureOn = false;
    private DatabaseReference eventDatabaseReference;
    private Query partyFeatureQuery;
    private ValueEventListener partyFeatureListener;
    /**
     * Colour currently on screen; blinkRunnable reads it to pick the next colour, so the first
     * step after a start turns the screen black.
     */
    private Boolean isWhite = true;
    private Boolean hasCheckedSettings = false;
    private NegativeCustomDialog healthHazardWarningDialog;

    public static PartyFeatureFragment newInstance() {
        PartyFeatureFragment fragment = new PartyFeatureFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_party_feature, container, false);
        mActivity = getActivity();
        rootLayout = view.findViewById(R.id.layout_party_feature);
        textViewPlaceholder = view.findViewById(R.id.textview_placeholder);
        textViewPlaceholder.setVisibility(View.GONE);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Party", false);

        // Event node whose "is_party_feature_enabled" child the listener watches; the event id
        // comes from saved preferences, not from the cached event.
        eventDatabaseReference = DatabaseTablesHelper.getCurrentEventDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));

        // With no cached event the flag stays false, so after Continue the placeholder shows until
        // the database reports true.
        if (ConferenceApplication.getInstance() != null) {
            if (ConferenceApplication.getInstance().getEvent() != null) {
                isPartyFeatureOn = ConferenceApplication.getInstance().getEvent().getEventIsPartyFeatureEnabled();
            }
        }

        // Created and shown on every view creation, so flashing never begins before the user
        // presses Continue, even after returning to the screen.
        healthHazardWarningDialog = NegativeCustomDialog.newInstance("Warning", "Page may contain intense flashing lights which may trigger health issues on photo-sensitivity.", getString(R.string.label_cancel), "Continue");
        healthHazardWarningDialog.show(getChildFragmentManager(), healthHazardWarningDialog.getTag());


        return view;
    }

    /**
     * Builds a fresh listener each call and attaches it to the flag child, creating the query on
     * the first call only.
     */
    private void readyEventListener() {
        partyFeatureListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Missing or non-Boolean values are ignored, leaving the flag and the current
                // flashing state unchanged.
                if (dataSnapshot != null && dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof Boolean ) {
                    isPartyFeatureOn = (Boolean) dataSnapshot.getValue();
                    if (isPartyFeatureOn) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewPlaceholder.setVisibility(View.GONE);
                                // The first true creates the Handler and starts the chain; on
                                // later trues the pending step is removed before reposting, so
                                // only one chain runs and the rhythm is not doubled.
                                if (mHandler == null) {
                                    mHandler = new Handler();
                                    mHandler.postDelayed(blinkRunnable, BLINK_DELAY);
                                } else if (blinkRunnable != null) {
                                    mHandler.removeCallbacks(blinkRunnable);
                                    mHandler.postDelayed(blinkRunnable, BLINK_DELAY);
                                }
                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewPlaceholder.setVisibility(View.VISIBLE);
                                rootLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.color_white));
                            }
                        });

                        // On false the pending step is removed, which ends the chain, and the
                        // background is left white; a Handler is created if absent so a later true
                        // goes through the reposting branch.
                        if (mHandler == null) {
                            mHandler = new Handler();
                        } else if (blinkRunnable != null) {
                            mHandler.removeCallbacks(blinkRunnable);
                        }
                    }

                }


            }

            @Override
            public void onCancelled(final DatabaseError databaseError) {
                Log.e("DS", databaseError.getMessage());
                Log.e("DS", databaseError.getDetails());
            }
        };

        if (partyFeatureQuery != null) {
            partyFeatureQuery.removeEventListener(partyFeatureListener);
            partyFeatureQuery.addValueEventListener(partyFeatureListener);
        } else {
            partyFeatureQuery = eventDatabaseReference.child("is_party_feature_enabled");
            partyFeatureQuery.addValueEventListener(partyFeatureListener);
        }
    }

    // Alternates the background between white and black
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run flips to the other colour, and the switch methods post the next run, so the
            // chain continues until removeCallbacks is called on mHandler.
            if (!isWhite) {
                Log.e("TAG", "INCREASE BRIGHTNESS");
                switchToWhite();
            } else {
                Log.e("TAG", "Decrease Brightness");
                switchToBlack();
            }
        }
    };


    @Override
    public void onNegativePressed() {
        // Cancel shows the placeholder and attaches no listener, so the screen stays static and
        // later flag changes are not followed.
        textViewPlaceholder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPositivePressed() {
        // With the flag already on, blinking starts at once. Otherwise the placeholder stays up
        // until the database reports true. Either way the listener follows later changes.
        if (isPartyFeatureOn){
            textViewPlaceholder.setVisibility(View.GONE);
            mHandler = new Handler();
            mHandler.postDelayed(blinkRunnable, BLINK_DELAY);
            // The listener's first answer removes the step posted above and reposts it on this
            // same Handler, so its arrival does not start a second chain.
            readyEventListener();
        } else {
            textViewPlaceholder.setVisibility(View.VISIBLE);
            readyEventListener();
        }
    }

    private void switchToWhite() {
        Log.e("TAG", "Change to White");
        isWhite = true;
        rootLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.color_white));

        // Posting needs a non-null mHandler; these methods run only from blinkRunnable, which is
        // only ever posted on an existing Handler.
        mHandler.postDelayed(blinkRunnable, BLINK_DELAY);
    }

    private void switchToBlack() {
        isWhite = false;
        rootLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.color_black));
        mHandler.postDelayed(blinkRunnable, BLINK_DELAY);
    }

    /**
     * Reads the current system screen brightness into mCurrentBrightness; if the setting is
     * missing, the previous value (0 at first) is kept.
     */
    private void getDefaultBrightness() {
        try {
            mCurrentBrightness = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the system screen where the user can allow this package to change system settings,
     * using request code 200, and records that the request was made.
     */
    private void requestWriteSettingsPermission() {
        //Prompt user to grant permission to write settings
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
        startActivityForResult(intent, 200);
        hasCheckedSettings = true;
    }

    /**
     * Once "Continue" was pressed, the listener detached in onStop is attached again; its first
     * answer restarts or stops the blinking.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The listener exists only after Continue was pressed, so a start before that attaches
        // nothing.
        if (partyFeatureListener != null) {
            readyEventListener();
        }
    }

    /**
     * Stops the blink chain, closes the warning and detaches the listener. onStart attaches the
     * listener again, and when the view is recreated, onCreateView shows the warning again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mHandler != null) {
            isFromStop = true;
            mHandler.removeCallbacks(blinkRunnable);
        }
        // The checks limit dismiss to a dialog that is attached and showing, so stopping before it
        // appears or after it closed does nothing.
        if(healthHazardWarningDialog != null && healthHazardWarningDialog.isAdded() && healthHazardWarningDialog.isVisible()){
            healthHazardWarningDialog.dismiss();
        }
        if (partyFeatureQuery != null && partyFeatureListener != null) {
            partyFeatureQuery.removeEventListener(partyFeatureListener);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
}
