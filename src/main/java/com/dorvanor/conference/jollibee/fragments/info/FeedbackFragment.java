package com.dorvanor.conference.jollibee.fragments.info;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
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
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.models.EventFeedbackQuestion;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;
import com.dorvanor.conference.jollibee.views.CountdownDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment where users can submit feedback to the event organizers.
 */

public class FeedbackFragment extends ThemedFragment implements CountdownDialog.CountdownDialogCallbacks {

    //////////////////
    // Members
    /////////////////

    private static final String TAG = "FeedbackFragment";

    /**
     * The item of the menu last built: hidden until questions are requested for the current view.
     */
    private MenuItem mSubmitMenuButton;
    private RecyclerView mRecyclerView;
    private FeedbackQuestionAdapter mAdapter;
    private ArrayList<EventFeedbackQuestion> mEventFeedbackQuestions;
    private ProgressBar mProgressBar;
    private TextView mEmptyStateText;

    private CountdownDialog mFeedbackSuccessfullySentCountdownDialog;

    // Firebase
    private DatabaseReference mEventFeedbackQuestionsDatabaseReference;
    private DatabaseReference mEventParticipantFeedbackResponsesDatabaseReference;
    private FirebaseUser mFirebaseUser;
    private FragmentActivity fragmentActivity;
    private String title;
    private Event mEvent;
    /**
     * Guards against double submission; set before the async write and reset on every outcome.
     */
    private boolean mIsSubmissionProcessing;

    /**
     * The host activity is told when the form is done: after the success countdown, or when no
     * questions are available.
     */
    public interface OnFeedbackFormSubmittedListener {
        void onFeedbackFormSubmitted();
    }

    // Parent activity must implement callback
    OnFeedbackFormSubmittedListener mCallback;

    /**
     * Empty public constructor so the framework can recreate the fragment; the title comes through
     * newInstance arguments.
     */
    public FeedbackFragment() {
        // Required empty public constructor
    }

    public static FeedbackFragment newInstance(String title) {
        FeedbackFragment mFeedbackFragment = new FeedbackFragment();
        final Bundle args = new Bundle();
        args.putString("title", title);
        mFeedbackFragment.setArguments(args);
        return mFeedbackFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_feedback, container, false);
        fragmentActivity = getActivity();

        // Needed so onCreateOptionsMenu inflates the submit item.
        setHasOptionsMenu(true);

        if (getArguments() != null)
            title = getArguments().getString("title", "");

        // Changed the Activity title for the individual fragments
        FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);

        // Must run before the timestamp check, which reads mEvent and the views set here.
        initializeVariables(fragmentView);


        // Get feedback questions only if event is already done
        if (mEvent.getTimestampList().size() > 0) {
            // The last timestamp in the list is the end point and must be a Long in milliseconds,
            // matching Date.getTime(). For example, last timestamp 5000 and now 4999 shows the
            // "last day" message. With an empty list nothing is shown at all.
            if (new Date().getTime() >= (Long) mEvent.getTimestampList().get(mEvent.getTimestampList().size() - 1)) {
                isFeedbackAlreadyAnswered();
            } else {
                mEmptyStateText.setVisibility(View.VISIBLE);
                mEmptyStateText.setText("Evaluation form will be available on the last day");
            }
        }

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This will throw an exception if parent isn't implementing the callback interface
        try {
            // Fails fast if the host does not implement the listener, so mCallback is never null
            // after attach.
            mCallback = (OnFeedbackFormSubmittedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFeedbackFormSubmittedListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_submit, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Every inflation captures the new item and gives it the earlier item's visibility, so a
        // rebuilt menu neither shows a hidden submit item nor hides a shown one.
        boolean isSubmitVisible = mSubmitMenuButton != null && mSubmitMenuButton.isVisible();
        mSubmitMenuButton = menu.findItem(R.id.item_submit);
        mSubmitMenuButton.setVisible(isSubmitVisible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if(itemId == R.id.item_submit) {
            // Submission of the feedback questions and answers
            Log.i(TAG, "User submitted feedback: " + mAdapter.getEventFeedbackQuestions().toString());

            // Check first if a submission is already being processed
            if (!mIsSubmissionProcessing) {
                // Show loading indicator, change flag so submission requests can't be batch-clicked
                mProgressBar.setVisibility(View.VISIBLE);
                // Every branch below resets this flag, including the async completion listener.
                mIsSubmissionProcessing = true;

                // Check first if all feedback questions are answered
                if (mAdapter.areAllQuestionsAnswered()) {
                    // Get the current feedback questions updated with the answers
                    ArrayList<EventFeedbackQuestion> eventFeedbackQuestions = mAdapter.getEventFeedbackQuestions();

                    // Transform feedback questions into a hash map with the necessary fields
                    Map<String, Object> feedbackQuestionsToSubmit = new HashMap<>();
                    // Keyed by question id, so two questions with the same id keep only the last
                    // one's answers.
                    for (EventFeedbackQuestion feedbackQuestion : eventFeedbackQuestions) {
                        feedbackQuestionsToSubmit.put(feedbackQuestion.getFeedbackQuestionId(),
                                feedbackQuestion.toFeedbackResultsMap());
                    }

                    // updateChildren writes only these keys under the participant's response node;
                    // any other children there are left as they are.
                    mEventParticipantFeedbackResponsesDatabaseReference.updateChildren(feedbackQuestionsToSubmit, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            // Check if submission is successful and notify user
                            if (databaseError == null) {
                                mIsSubmissionProcessing = false;
                                mProgressBar.setVisibility(View.GONE);

                                try {
                                    // show throws IllegalStateException if the fragment state is
                                    // already saved; it is caught so the counter transaction still
                                    // runs.
                                    mFeedbackSuccessfullySentCountdownDialog.show(getChildFragmentManager(),
                                            mFeedbackSuccessfullySentCountdownDialog.getTag());
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }

                                // Run transaction to update node for feedback-form-responses count
                                runTransaction();
                            } else {
                                mIsSubmissionProcessing = false;
                                mProgressBar.setVisibility(View.GONE);

                                Log.e(TAG, "Error writing to feedback database", databaseError.toException());

                                try {
                                    // Send error message indicating error
                                    UiUtil.showToastMessage(fragmentActivity, getString(R.string.error_message_feedback_db_error));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    mIsSubmissionProcessing = false;
                    mProgressBar.setVisibility(View.GONE);

                    // Send toast message indicating that all questions should be answered
                    try {
                        UiUtil.showToastMessage(fragmentActivity, getString(R.string.message_feedback_submission_requirements));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Consumes the click; a tap while a submission is processing instead falls through
                // to the log and returns false.
                return true;
            } else {
                // Send toast message indicating that a submission is already being processed
                try {
                    UiUtil.showToastMessage(fragmentActivity, "Feedback submission is already being processed...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.w(TAG, "No implementation yet for menu item: " + itemId);
        return false;
    }

    private void initializeVariables(View fragmentView) {
        fragmentActivity = getActivity();

        // Get global variables
        mEvent = ConferenceApplication.getInstance().getEvent();
        mFirebaseUser = ConferenceApplication.getInstance().getFirebaseUser();

        mEventFeedbackQuestions = new ArrayList<>();

        // Initialize flag for processing status
        mIsSubmissionProcessing = false;
        // A new view hides the submit item until its questions are requested, as on the first open.
        if (mSubmitMenuButton != null) mSubmitMenuButton.setVisible(false);

        // Dismissal happens through onCountdownFinish, which notifies the host.
        mFeedbackSuccessfullySentCountdownDialog = CountdownDialog.newInstance(null,
                getString(R.string.message_feedback_success));

        try {
            // If this fails (for example with no signed-in user), both references stay null;
            // isFeedbackAlreadyAnswered then shows the no-feedback message.
            mEventFeedbackQuestionsDatabaseReference = DatabaseTablesHelper.getEventFeedbackQuestionsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mEvent.getEventId());
            mEventParticipantFeedbackResponsesDatabaseReference = DatabaseTablesHelper.getEventParticipantFeedbackResponsesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mEvent.getEventId(), mFirebaseUser.getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mRecyclerView = fragmentView.findViewById(R.id.recycler_view_feedback_questions);
        // Item changes don't resize the RecyclerView, so layout is skipped on data updates.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(fragmentActivity));
        mAdapter = new FeedbackQuestionAdapter(fragmentActivity, mEventFeedbackQuestions, mThemeUtil);
        mRecyclerView.setAdapter(mAdapter);

        mProgressBar = fragmentView.findViewById(R.id.progress_bar);
        mEmptyStateText = fragmentView.findViewById(R.id.textview_empty_state_text);
    }

    /**
     * Any existing child under the participant's response node counts as already answered.
     */
    private void isFeedbackAlreadyAnswered() {
        // Different behaviour if feedback questions exists for the event or not
        mProgressBar.setVisibility(View.VISIBLE);
        // Ensure that feedback questions haven't been answered yet
        if (mEventParticipantFeedbackResponsesDatabaseReference != null) {
            mEventParticipantFeedbackResponsesDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshotFeedback) {

                    if (dataSnapshotFeedback != null) {

                        Log.d(TAG, "Data Snapshot: " + dataSnapshotFeedback.toString());

                        // No children means no stored answers, so the questions are fetched and
                        // shown.
                        if (dataSnapshotFeedback.getChildrenCount() == 0) {
                            Log.i(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                            // The questions would then be shown for the user to answer
                            getFeedbackQuestions();
                        } else {
                            Log.i(TAG, "Feedback has already been answered by the user.");
                            // Provide view state proper for the feedback already being answered
                            try {
                                mProgressBar.setVisibility(View.GONE);
                                mEmptyStateText.setVisibility(View.VISIBLE);
                                mEmptyStateText.setText("Your evaluation has already been submitted.");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Log.d(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                        // The questions would then be shown for the user to answer
                        getFeedbackQuestions();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // The error is shown as an empty state, not as a blocking dialog.
                    Log.e(TAG, "Error connecting to db", databaseError.toException());

                    // Error connecting to db, just show no feedback questions to avoid blocking user
                    // from accessing the rest of the app
                    showNoFeedbackAvailable();
                }
            });
        } else {
            showNoFeedbackAvailable();
        }
    }

    /** The empty state for an event without an evaluation form, also after a failed read. */
    private void showNoFeedbackAvailable() {
        try {
            mEmptyStateText.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mEmptyStateText.setText(getString(R.string.message_no_feedback_available));
        } catch (Exception e) {
            // A read that ends after the fragment has left can no longer reach its resources.
            e.printStackTrace();
        }
    }

    /**
     * Increments event-analytics/<eventId>/feedback-form-responses/android. The transaction reruns
     * on concurrent changes, so parallel increments are not lost.
     */
    private void runTransaction() {
        try {
            FirebaseDatabase
                    .getInstance()
                    .getReference()
                    .child("event-analytics")
                    .child(ConstantsHelper.getPrefsEventId(fragmentActivity))
                    .child("feedback-form-responses")
                    .child("android")
                    .runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            // Passes a null snapshot through unchanged.
                            if (mutableData == null) {
                                return Transaction.success(mutableData);
                            } else {
                                // The stored value must be a whole number, which the database
                                // returns as Long. An absent node counts as 0: absent becomes 1,
                                // and 4 becomes 5.
                                Long total_feedback_form_responses = (mutableData.getValue() != null) ?(Long)mutableData.getValue(): 0;
                                total_feedback_form_responses += 1;
                                // Set value and report transaction success
                                mutableData.setValue(total_feedback_form_responses);
                                return Transaction.success(mutableData);
                            }
                        }

                        // The result is ignored, so a failed increment is not reported to the
                        // user.
                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b,
                                               DataSnapshot dataSnapshot) {
                            // Transaction completed
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getFeedbackQuestions() {
        Log.d(TAG, "Retrieving feedback questions");
        // The submit item appears before the fetch completes, even if no questions turn up.
        mSubmitMenuButton.setVisible(true);
        if (mEventFeedbackQuestionsDatabaseReference != null) {
            // Keeps the questions node cached locally so the single read can be served while
            // offline.
            mEventFeedbackQuestionsDatabaseReference.keepSynced(true);
            // Children then iterate in created_at_timestamp order, which is the order shown in the
            // list.
            mEventFeedbackQuestionsDatabaseReference
                    .orderByChild("created_at_timestamp")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.i(TAG, "Request successful");
                            if (dataSnapshot != null) {
                                Log.i(TAG, "event-feedback-questions table exists");
                                // Number of children tell if event has feedback questions or none
                                long numOfChildren = dataSnapshot.getChildrenCount();

                                Log.d(TAG, "Number of children: " + numOfChildren);

                                // If there are no available feedback questions, then show fallback
                                if (numOfChildren <= 0) {
                                    // The fallback notifies the host, but processing continues and
                                    // sets the adapter to an empty list.
                                    noFeedbackQuestionsFallback();
                                }

                                // Processing of the feedback questions
                                mEventFeedbackQuestions = new ArrayList<>();
                                for (DataSnapshot eventFeedbackQuestionDataSnapshot : dataSnapshot.getChildren()) {
                                    EventFeedbackQuestion eventFeedbackQuestion =
                                            new EventFeedbackQuestion(eventFeedbackQuestionDataSnapshot);
                                    mEventFeedbackQuestions.add(eventFeedbackQuestion);
                                }

                                Log.i(TAG, "Retrieved event feedback questions: " + mEventFeedbackQuestions.toString());

                                // Update adapter
                                mAdapter.setData(mEventFeedbackQuestions);

                                // Hide loading indicator
                                mProgressBar.setVisibility(View.GONE);
                            } else {
                                Log.w(TAG, "event-feedback-questions table doesn't exist");

                                // Show fallback for no feedback questions
                                noFeedbackQuestionsFallback();
                            }
                        }

                        @Override
                        public void onCancelled(final DatabaseError error) {
                            Log.e(TAG, "Error connecting to database", error.toException());
                            noFeedbackQuestionsFallback();
                        }
                    });
        }
    }

    /**
     * Ends the flow the same way a finished submission does, through the host callback.
     */
    private void noFeedbackQuestionsFallback() {
        // Send toast message indicating that no feedback questions exists
        try {
            UiUtil.showToastMessage(fragmentActivity, getString(R.string.message_no_feedback_questions));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Call callback to notify participating Activity that there are no feedback
        // questions available, unless the user has already left this screen
        if (isAdded()) mCallback.onFeedbackFormSubmitted();
    }

    @Override
    public void onCountdownFinish() {
        // Fired when the success dialog's countdown ends; this closes the form through the host.
        mCallback.onFeedbackFormSubmitted();
    }
}
