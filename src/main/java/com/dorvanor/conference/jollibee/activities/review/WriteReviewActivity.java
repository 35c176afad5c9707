/*
 * Shows a form where the signed-in user rates and reviews one speaker, session or exhibitor of the
 * current event, and writes that review to a Firebase Realtime Database path. Callers build the
 * launch intent with newIntent. onCreate reads those extras, builds one database reference per
 * kind under the item key and user id, and pre-fills the form from an earlier review if one was
 * passed. The write menu item calls sendReview, which picks one reference and sets its value. On
 * success it shows a dialog, sets RESULT_OK and finishes after three seconds; on failure it shows
 * a toast and allows another try. The isPostingReview flag is shared by the menu handler,
 * sendReview and the write listeners, and keeps one write in flight at a time.
 */
package com.dorvanor.conference.jollibee.activities.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRatingBar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.helpers.ToastUtil;
import com.dorvanor.conference.jollibee.models.EventRatings;
import com.dorvanor.conference.jollibee.themed.ThemedActivity;

/**
 * Expects the extras written by newIntent; without any extras every kind flag stays false, so a
 * send only shows the error toast.
 */
public class WriteReviewActivity extends ThemedActivity {

    public static final String TAG = "WriteReviewActivity";

    private Context mContext;
    /**
     * Created with no Looper argument on the main thread in onCreate, so autoDismissTask also runs
     * on the main thread.
     */
    private Handler mHandler;

    // widgets
    private TextView mToolbarNormalTitleTextView, mToolbarCenterTitleTextView;
    private AppCompatRatingBar ratingBarReview;
    private EditText editTextReview;
    private ProgressBar progressBar;

    /**
     * Set true by the menu handler just before sendReview. It is cleared by the null-reference
     * path, by each write listener, and again in showReviewSuccessDialog.
     */
    private boolean isPostingReview = false;

    /**
     * Extra keys shared by newIntent and onCreate; EVENT_RATING holds the earlier review, or null
     * for a first review.
     */
    public static final String EVENT_RATING = "event_rating_old";
    public static final String EVENT_IS_SPEAKER_RATING = "is_speaker_rating_tag";
    public static final String EVENT_IS_SESSION_RATING = "is_session_rating_tag";
    public static final String EVENT_IS_EXHIBITOR_RATING = "is_exhibitor_rating_tag";
    public static final String EVENT_ITEM_KEY = "item_key";

    private DatabaseReference writeSpeakerRatingDatabaseRef;
    private DatabaseReference writeSessionRatingDatabaseRef;
    private DatabaseReference writeExhibitorRatingDatabaseRef;

    private EventRatings eventRatings;

    /**
     * Packs the kind flags, item key and optional earlier review into one Bundle. Set exactly one
     * flag. A non-null eventRating pre-fills the form, is updated by sendReview and is returned to
     * the caller on success.
     */
    public static Intent newIntent(Context context,
                                   boolean isSpeakerRating,
                                   boolean isSessionRating,
                                   boolean isExhibitorRating,
                                   String itemKey,
                                   @Nullable EventRatings eventRating) {
        Intent intent = new Intent(context, WriteReviewActivity.class);
        Bundle arguments = new Bundle();
        arguments.putBoolean(EVENT_IS_SPEAKER_RATING, isSpeakerRating);
        arguments.putBoolean(EVENT_IS_SESSION_RATING, isSessionRating);
        arguments.putBoolean(EVENT_IS_EXHIBITOR_RATING, isExhibitorRating);
        arguments.putString(EVENT_ITEM_KEY, itemKey);
        arguments.putParcelable(EVENT_RATING, eventRating);
        intent.putExtras(arguments);
        return intent;
    }

    private boolean isSpeakerRating, isSessionRating, isExhibitorRating;
    private String itemKey; // speaker, session or exhibitor key

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_review);
        mContext = this;
        mHandler = new Handler();

        if (getIntent().getExtras() != null) {
            isSpeakerRating = getIntent().getExtras().getBoolean(EVENT_IS_SPEAKER_RATING, false);
            isSessionRating = getIntent().getExtras().getBoolean(EVENT_IS_SESSION_RATING, false);
            isExhibitorRating = getIntent().getExtras().getBoolean(EVENT_IS_EXHIBITOR_RATING, false);
            eventRatings = getIntent().getExtras().getParcelable(EVENT_RATING);
            // Falls back to an empty key when the extra is absent; the flags fall back to false in
            // the same way.
            itemKey = getIntent().getExtras().getString(EVENT_ITEM_KEY, "");
        }

        // Each reference points at the event's ratings list for its kind, then the item key, then
        // the user's uid. A user therefore holds one rating per item, and each send replaces it.
        // All three references are built up front, but only the one matching the kind flag is
        // written.
        try {
            writeSpeakerRatingDatabaseRef = DatabaseTablesHelper
                    .getEventSpeakerRatingsListDatabaseReference(ConferenceApplication.getInstance()
                            .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent()
                            .getEventId()).child(itemKey)
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid());

            writeSessionRatingDatabaseRef = DatabaseTablesHelper
                    .getEventSessionRatingsListDatabaseReference(ConferenceApplication.getInstance()
                            .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent()
                            .getEventId()).child(itemKey)
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid());

            writeExhibitorRatingDatabaseRef = DatabaseTablesHelper
                    .getEventExhibitorRatingsListDatabaseReference(ConferenceApplication.getInstance()
                            .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent()
                            .getEventId()).child(itemKey)
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid());

        } catch (Exception e) {
            // If any step throws, that reference and every one after it stay null. sendReview then
            // takes its error path instead of writing.
            e.printStackTrace();
        }

        progressBar = findViewById(R.id.progress_bar);

        // Sets up the toolbar with a back arrow; this must happen before the navigation listener
        // is attached below.
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);
        setToolbarTitle("Write a Review", false);

        editTextReview = findViewById(R.id.edit_text_review);
        ratingBarReview = findViewById(R.id.rating_bar_review);

        // Only a non-empty review text and a positive rating are copied. A stored rating of 0
        // leaves the bar at its layout default, while a stored 4 shows four stars.
        if (eventRatings != null) {
            if (eventRatings.getReview() != null && eventRatings.getReview().length() > 0) {
                editTextReview.setText(eventRatings.getReview());
            }

            if (eventRatings.getRating() != null && eventRatings.getRating() > 0) {
                ratingBarReview.setRating(eventRatings.getRating());
            }
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Makes the system rebuild the menu, which runs onCreateOptionsMenu and adds the write
        // item.
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses the success dialog if it is still showing, so it is not left attached to a
        // destroyed activity.
        if (reviewSuccessDialog != null)
            reviewSuccessDialog.dismiss();
    }

    /**
     * Writes the title into one toolbar text view and clears the other, so only one title is ever
     * visible.
     */
    public void setToolbarTitle(String title, boolean onCenter) {
        if (onCenter) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    private AlertDialog reviewSuccessDialog;
    /**
     * Posted by showReviewSuccessDialog; closing the activity here is the way out of the success
     * screen, because the dialog cannot be cancelled.
     */
    private Runnable autoDismissTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Runs only after a successful write. The result carries "event_rating_object" only when an
     * earlier review was passed in. For a first review, sendReview fills a local object, this
     * field stays null, and the caller gets RESULT_OK with no data.
     */
    private void showReviewSuccessDialog() {
        if (eventRatings != null) {
            Intent dataIntent = new Intent();
            dataIntent.putExtra("event_rating_object", eventRatings);
            setResult(Activity.RESULT_OK, dataIntent);
        } else {
            setResult(Activity.RESULT_OK);
        }

        // Cleared here too, so the flag is false whichever success listener calls in.
        isPostingReview = false;

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(((Activity)mContext).getLayoutInflater().inflate(R.layout.dialog_review_success, null));
        // Back presses and outside taps do not close the dialog.
        builder.setCancelable(false);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reviewSuccessDialog = builder.create();
                // The dialog is skipped if the activity is already finishing, yet the 3000 ms
                // finish below is posted either way.
                if (reviewSuccessDialog != null && !reviewSuccessDialog.isShowing() && !isFinishing()) {
                    reviewSuccessDialog.show();
                }

                // auto dismiss dialog
                mHandler.postDelayed(autoDismissTask, 3000);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_write_review, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Logs the raw menu item id to help trace which item a tap produced.
        Log.d(TAG, "Selected item: " + id);

        switch (id) {

            // The toolbar's home arrow leaves the screen the same way as the back key.
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.item_write_review:
                // Only one write may be in flight at a time. The flag is cleared in the write's
                // success or failure listener, or at once when nothing can be written, so repeated
                // taps while a post is pending are ignored.
                if (!isPostingReview) {
                    isPostingReview = true;
                    sendReview();
                }
                break;

            default:
                // Returning false lets the system or the parent class handle items this screen
                // does not know.
                Log.w(TAG, "No implementation yet for menu item: " + id);
                return false;
        }

        return true;
    }

    /**
     * Shows the progress bar, builds the review from the form, then writes it to the reference for
     * the chosen kind. The outcome is reported only through the write listeners or the
     * null-reference path.
     */
    private void sendReview() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // An earlier review is updated in place, so the caller gets the review as now sent.
        EventRatings eventRatings = this.eventRatings != null ? this.eventRatings : new EventRatings();
        // The bar's float value is cast to long, which drops any fraction; a rating of 3.5 is
        // stored as 3.
        eventRatings.setRating((long) ratingBarReview.getRating());
        // Surrounding whitespace is removed; an empty review is still sent, as an empty string.
        eventRatings.setReview(editTextReview.getText().toString().trim());

        // Only the first true flag is used, checked in the order speaker, session, exhibitor. If
        // every flag is false, or the matching reference is null, nothing is written and the form
        // is ready again.
        if ((isSpeakerRating ? writeSpeakerRatingDatabaseRef : isSessionRating ? writeSessionRatingDatabaseRef
                : isExhibitorRating ? writeExhibitorRatingDatabaseRef : null) == null) {
            // Nothing was written, so the form is made usable again at once and the user can
            // retry.
            progressBar.setVisibility(View.GONE);
            isPostingReview = false;
            ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a review again");
        } else if (isSpeakerRating) {
            if (writeSpeakerRatingDatabaseRef != null) {
                // Writes the map form of the review, replacing whatever this user stored earlier
                // for this speaker.
                writeSpeakerRatingDatabaseRef.setValue(eventRatings.toMapRating())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                // Lets the user send again once this write has finished.
                                isPostingReview = false;
                                showReviewSuccessDialog();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Restores the form and keeps the user on the screen with a toast,
                                // so the same review can be sent again.
                                e.printStackTrace();

                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                isPostingReview = false;
                                ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a review again");
                            }
                        });
            }
        } else if (isSessionRating) {
            if (writeSessionRatingDatabaseRef != null) {
                // Same write as the speaker branch, but aimed at this user's entry for the
                // session. The flag is cleared and the dialog is started before the progress bar
                // is hidden.
                writeSessionRatingDatabaseRef.setValue(eventRatings.toMapRating())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                isPostingReview = false;
                                showReviewSuccessDialog();

                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Logs the failure, then unlocks the form and shows the same error
                                // toast as the other branches.
                                e.printStackTrace();

                                isPostingReview = false;
                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a review again");
                            }
                        });
            }
        } else if (isExhibitorRating) {
            if (writeExhibitorRatingDatabaseRef != null) {
                // Same write aimed at this user's entry for the exhibitor.
                writeExhibitorRatingDatabaseRef.setValue(eventRatings.toMapRating())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Task listeners added without an executor run on the main thread,
                                // so the view is changed directly here.
                                progressBar.setVisibility(View.GONE);
                                isPostingReview = false;
                                showReviewSuccessDialog();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // On failure the flag is cleared before the progress bar is
                                // hidden, and the user can tap send again after the toast.
                                e.printStackTrace();

                                isPostingReview = false;
                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a review again");
                            }
                        });
            }
        }
    }
}
