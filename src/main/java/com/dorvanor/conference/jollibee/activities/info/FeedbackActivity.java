/*
 * Shows the current event's feedback questions to the signed-in user, unless that user has already
 * sent responses. onCreate first builds the fields, database references, toolbar and list, then
 * does a one-shot read of the user's responses. No responses leads to a second one-shot read that
 * fills the question list. Existing responses, a failed read or a missing reference show a toast
 * and close the screen. Every exit goes through onBackPressed, which adds a slide-to-bottom
 * transition. A separate transaction can increment a per-platform analytics counter for the event.
 */
package com.dorvanor.conference.jollibee.activities.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.FeedbackQuestionAdapter;
import com.dorvanor.conference.jollibee.helpers.AnimationUtil;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.models.EventFeedbackQuestion;
import com.dorvanor.conference.jollibee.themed.ThemedActivity;
import com.dorvanor.conference.jollibee.views.CountdownDialog;

import java.util.ArrayList;

/**
 * The countdown dialog reports its end through onCountdownFinish, which closes this screen.
 */
public class FeedbackActivity extends ThemedActivity implements CountdownDialog.CountdownDialogCallbacks {

    private static final String TAG = FeedbackActivity.class.getSimpleName();
    private TextView                normalToolbarTitleText;
    private RecyclerView            recyclerView;
    private FeedbackQuestionAdapter adapter;
    private ProgressBar             progressBar;

    private Context                     context;
    private Event                       event;
    private FirebaseUser                firebaseUser;
    /**
     * Starts empty for the adapter and is replaced by a fresh list each time questions are loaded.
     */
    private ArrayList<EventFeedbackQuestion> eventFeedbackQuestions;
    private DatabaseReference           eventFeedbackQuestionsDatabaseReference;
    private DatabaseReference           eventParticipantFeedbackResponsesDatabaseReference;

    private boolean                     isSubmissionProcessing;
    private CountdownDialog             feedbackSuccessfullySentCountdownDialog;

    public static Intent newIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Lets AppCompat use vector drawable resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Order matters: the check below needs the progress bar and the database references set
        // here.
        initializeVariables();
        isFeedbackAlreadyAnswered();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // context is this activity. The transition is applied after the default back handling, so
        // every close path gets the same animation.
        AnimationUtil.slideToBottomTransition((AppCompatActivity) context);
    }

    private void initializeVariables( ) {
        context = this;
        event = ConferenceApplication.getInstance().getEvent();
        firebaseUser = ConferenceApplication.getInstance().getFirebaseUser();
        eventFeedbackQuestions = new ArrayList<>();

        isSubmissionProcessing = false;
        feedbackSuccessfullySentCountdownDialog = CountdownDialog.newInstance(null, getString(R.string.message_feedback_success));

        // Get database tables
        try {
            // If the event or user is null, the exception is caught here and both references stay
            // null, so no database read is made later and the screen closes with a message.
            eventFeedbackQuestionsDatabaseReference = DatabaseTablesHelper.getEventFeedbackQuestionsDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), event.getEventId());
            // Responses are stored per event and per user, so this reference also needs the user's
            // uid.
            eventParticipantFeedbackResponsesDatabaseReference = DatabaseTablesHelper.getEventParticipantFeedbackResponsesDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), event.getEventId(), firebaseUser.getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setup toolbar
        mToolbar = SystemUtils.setupToolbar(this, true);
        // A close icon replaces the up arrow. Its click goes through onBackPressed, so it closes
        // the screen the same way as Back.
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(context, R.drawable.ic_close_primary_24dp));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        normalToolbarTitleText = findViewById(R.id.text_toolbar_normal_title);
        normalToolbarTitleText.setText(getString(R.string.label_feedback_form));

        // Setup recycler view
        recyclerView = findViewById(R.id.recycler_view_feedback_questions);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter starts with the empty list. Loaded questions reach it later through setData.
        adapter = new FeedbackQuestionAdapter(context, eventFeedbackQuestions, mThemeUtil);
        recyclerView.setAdapter(adapter);

        // Get progress bar
        progressBar = findViewById(R.id.progress_bar);
    }

    /**
     * Returns nothing and decides the screen's flow instead. It shows the spinner, then either
     * loads the questions or leaves the screen.
     */
    private void isFeedbackAlreadyAnswered() {
        // Activate progress bar
        progressBar.setVisibility(View.VISIBLE);

        // The reference is null when building it threw during initialization. In that case no read
        // is made and the screen closes.
        if (eventParticipantFeedbackResponsesDatabaseReference != null) {
            eventParticipantFeedbackResponsesDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A null snapshot is treated the same as no responses, so the questions are
                    // loaded.
                    if (dataSnapshot != null) {
                        Log.d(TAG, "Data Snapshot: " + dataSnapshot.toString());
                        // Check whether there are pre-existing feedback responses
                        if (dataSnapshot.getChildrenCount() == 0) {
                            // There are no answered feedbacks yet. Show it.
                            Log.i(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                            getFeedbackQuestions();
                        }
                        else {
                            // Any response at all, even a single child, counts as an already
                            // submitted evaluation.
                            Log.i(TAG, "Feedback has already been answered by the user.");

                            // A failing toast is caught so the screen still closes.
                            try {
                                UiUtil.showToastMessage(context, "Your evaluation has already been submitted");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            onBackPressed();
                        }
                    } else {
                        // There are no answered feedbacks yet. Show it.
                        Log.d(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                        getFeedbackQuestions();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // return user to previous screen
                    Log.e(TAG, "Error connecting to db", databaseError.toException());
                    try {
                        UiUtil.showToastMessage(context, getString(R.string.message_no_feedback_available));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A cancelled read also returns the user to the previous screen, after the
                    // no-feedback message.
                    onBackPressed();
                }
            });
        } else {
            UiUtil.showToastMessage(context, getString(R.string.message_no_feedback_available));
            onBackPressed();
        }
    }

    /** Transactions */
    private void runTransaction() {
        // Atomically increments the counter at event-analytics/<event
        // id>/feedback-form-responses/android. The event id here comes from preferences, not from
        // the event field. Any exception while building the path or starting the transaction is
        // printed and ignored.
        try {
            FirebaseDatabase.getInstance().getReference()
                    .child("event-analytics")
                    .child(ConstantsHelper.getPrefsEventId(context))
                    .child("feedback-form-responses")
                    .child("android")
                    .runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            // With no data object there is nothing to update, so the transaction
                            // succeeds unchanged.
                            if (mutableData == null) {
                                return Transaction.success(mutableData);
                            }
                            long responseCount;
                            // An existing value is read as a long. A stored 4 becomes 5, and an
                            // absent node counts as 0 and is written as 1.
                            if (mutableData.getValue() != null) {
                                responseCount = ((long) mutableData.getValue());
                            } else {
                                responseCount = 0;
                            }
                            // Set value and report transaction success
                            mutableData.setValue(responseCount + 1);
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Get the questions for feedback
     */
    public void getFeedbackQuestions () {
        Log.d(TAG, "Retrieving feedback questions");

        if (eventFeedbackQuestionsDatabaseReference != null) {
            // Keeps the local cache for the questions location synced with the server.
            eventFeedbackQuestionsDatabaseReference.keepSynced(true);
            // Ordering by created_at_timestamp makes getChildren below return the questions oldest
            // first.
            eventFeedbackQuestionsDatabaseReference.orderByChild("created_at_timestamp").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // If such table exists, then proceed with get feedback questions. Otherwise, display fallback.
                    Log.i(TAG, "Request successful");
                    if (dataSnapshot != null) {
                        Log.i(TAG, "event-feedback-questions table exists");
                        // Check if there is data. If not, display fallback.
                        Log.d(TAG, "Number of children: " + dataSnapshot.getChildrenCount());
                        // The fallback toasts and leaves the screen. The code below still runs
                        // over zero children, gives the adapter an empty list and hides the
                        // spinner.
                        if (dataSnapshot.getChildrenCount() <= 0) {
                            noFeedbackQuestionsFallback();
                        }
                        // A new list replaces the one the adapter was built with, which is why
                        // setData is called afterwards.
                        eventFeedbackQuestions = new ArrayList<>();
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            // Each child snapshot is turned into a question by the model's own
                            // constructor.
                            EventFeedbackQuestion eventFeedbackQuestion = new EventFeedbackQuestion(ds);
                            eventFeedbackQuestions.add(eventFeedbackQuestion);
                        }

                        Log.i(TAG, "Retrieved event feedback questions: " + eventFeedbackQuestions.toString());
                        adapter.setData(eventFeedbackQuestions);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        Log.w(TAG, "event-feedback-questions table doesn't exist");
                        noFeedbackQuestionsFallback();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error connecting to database", databaseError.toException());
                    // A failed read ends in the same exit as an empty table.
                    noFeedbackQuestionsFallback();
                }
            });
        }
    }

    /**
     * Shared exit for a missing table, a table with no questions or a failed read: show the
     * message and go back.
     */
    private void noFeedbackQuestionsFallback() {
        // Proceed to go back. Feedback form will be disabled.
        try {
            UiUtil.showToastMessage(context, getString(R.string.message_no_feedback_questions));
        } catch (Exception e) {
            e.printStackTrace();
        }
        onBackPressed();
    }

    @Override
    public void onCountdownFinish() {
        // Return to previous screen
        onBackPressed();
    }
}
