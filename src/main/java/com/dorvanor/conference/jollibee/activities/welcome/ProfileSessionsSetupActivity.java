/*
 * Shows the current event's sessions for a keyword picked earlier in the welcome flow, and lets
 * the signed-in user join or leave them before going on to the dashboard. Loading is a chain of
 * single reads from the Realtime Database. It reads session-to-keyword ids, then the event's
 * sessions with keyword names filled in, then the event's speaker list, then each speaker's user
 * details one at a time, and only then builds the adapter. Once the adapter exists, a child
 * listener on this user's joined sessions keeps attendance marks current until the activity is
 * destroyed. Join and un-join go through two confirmation dialogs whose callbacks all act on the
 * session held in mSessionToProcess.
 */
package com.dorvanor.conference.jollibee.activities.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.DashboardActivity;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.SessionKeywordAdapter;
import com.dorvanor.conference.jollibee.helpers.AnimationUtil;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.models.Keyword;
import com.dorvanor.conference.jollibee.models.Session;
import com.dorvanor.conference.jollibee.models.Speaker;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.views.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileSessionsSetupActivity extends AppCompatActivity implements CustomDialog.CustomDialogCallbacks {

    private static final String TAG = ProfileSessionsSetupActivity.class.getSimpleName();

    /**
     * Intent extra keys written by newIntent and read back in onCreate; both sides use these same
     * constants, so the keys always match.
     */
    public static final String EXTRA_CHOSEN_KEYWORD
            = ConferenceApplication.class.getPackage() + ".chosenKeyword";
    public static final String EXTRA_KEYWORDS
            = ConferenceApplication.class.getPackage() + ".keywords";

    /**
     * The activity itself, kept so anonymous listeners can pass it as a Context or cast it to
     * AppCompatActivity.
     */
    private Context mContext;

    private Toolbar mToolbar;
    private TextView mToolbarNormalTitleText;
    private Button mSkipButton;
    private Button mNextButton;

    private RecyclerView mSessionsRecyclerView;
    private SessionKeywordAdapter mSessionKeywordAdapter;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSessionsSwipeRefreshLayout;
    private TextView mEmptyStateText;

    private DatabaseReference mDatabase;
    private DatabaseReference mEventSessionsDatabaseReference;
    /**
     * Path event-participant-sessions/<eventId>/<uid>. Its child keys are the session ids this
     * user has joined, and getParticipantSessionsList watches them.
     */
    private DatabaseReference mEventParticipantSessionsDatabaseReference;
    private DatabaseReference mSpeakerListDatabaseReference;
    /**
     * These two fields hold whichever read is current in the speaker chain. First they hold the
     * event's speaker list, then each speaker's user details in turn; callSpeakerDetailsListener
     * replaces both at every step.
     */
    private ValueEventListener mGetAllSpeakerEventListener;
    private DatabaseReference mEventSessionSpeakersQuery;
    /**
     * Kept only so onDestroy can detach it. It stays null until updateUI first builds the adapter.
     */
    private ChildEventListener mParticipantSessionsListener;

    private Event mEvent;
    /**
     * Rebuilt from scratch by getEventSessionsList and holds every session, including ones with no
     * day number, which updateUI leaves out of the adapter.
     */
    private ArrayList<Session> mSessions;
    private ArrayList<Speaker> mSpeakerList;

    private CustomDialog mJoinDialog;
    private CustomDialog mUnjoinDialog;

    /**
     * Session from the last join-button tap. The dialog callbacks, joinSession and unjoinSession
     * all read it, so it must be set before either dialog is answered.
     */
    private Session mSessionToProcess;

    private Keyword mKeywordChosen;
    private ArrayList<Keyword> mKeywords;
    /**
     * Maps a session id to the keyword ids stored under it. getEventSessionKeywords fills it, and
     * getEventSessionsList reads it; that method only runs once the map is complete.
     */
    private HashMap<String, ArrayList<String>> mSessionKeywords;

    /**
     * Both extras are required, since onCreate calls methods on the chosen keyword straight away
     * and later looks up names in the keyword list.
     */
    public static Intent newIntent(Context context, Keyword keywordChosen, ArrayList<Keyword> keywords) {
        Intent intent = new Intent(context, ProfileSessionsSetupActivity.class);
        intent.putExtra(EXTRA_CHOSEN_KEYWORD, keywordChosen);
        intent.putParcelableArrayListExtra(EXTRA_KEYWORDS, keywords);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_sessions_setup);

        // The extras bundle must exist and hold a non-null chosen keyword; the keyword list is
        // used later to turn keyword ids into names.
        Bundle intentExtras = getIntent().getExtras();
        mKeywordChosen = intentExtras.getParcelable(EXTRA_CHOSEN_KEYWORD);
        mKeywords = intentExtras.getParcelableArrayList(EXTRA_KEYWORDS);

        Log.d(TAG, "Chosen keyword: " + mKeywordChosen.toString());

        mContext = this;
        mSessions = new ArrayList<>();

        // The event must already be set on the application object. Its id scopes every database
        // path built here and in the loaders.
        mEvent = ConferenceApplication.getInstance().getEvent();

        mJoinDialog = CustomDialog.newInstance(getString(R.string.title_join_session)
                , getString(R.string.message_join_session_dialog)
                , getString(R.string.label_no_thanks)
                , getString(R.string.label_join));
        mUnjoinDialog = CustomDialog.newInstance(getString(R.string.title_unjoin_session)
                , getString(R.string.message_unjoin_session_dialog)
                , getString(R.string.label_cancel)
                , getString(R.string.label_unjoin));

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mEventSessionsDatabaseReference = FirebaseDatabase.getInstance().getReference().child("event-sessions");
        // Needs a signed-in user, because getCurrentUser().getUid() is called while building this
        // path and again on every join or un-join.
        mEventParticipantSessionsDatabaseReference = FirebaseDatabase.getInstance().getReference()
                .child("event-participant-sessions")
                .child(mEvent.getEventId())
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleText = findViewById(R.id.text_toolbar_normal_title);
        mToolbarNormalTitleText.setText(mKeywordChosen.getName());
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                AnimationUtil.slideToRightTransition((AppCompatActivity) mContext);
            }
        });

        // The skip button is hidden and next becomes Done. Done stores the skip-welcome
        // preference, then starts the dashboard; this activity is not finished here.
        mSkipButton = findViewById(R.id.button_skip);
        mSkipButton.setVisibility(View.GONE);
        mNextButton = findViewById(R.id.button_next);
        mNextButton.setText(R.string.label_done);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Show main app
                ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);
                Intent intent = DashboardActivity.newIntent(mContext);
                startActivity(intent);
            }
        });

        mSessionsRecyclerView = findViewById(R.id.recycler_view_sessions);
        mProgressBar = findViewById(R.id.progress_bar);
        mEmptyStateText = findViewById(R.id.textview_empty_state_text);

        // Starts the load chain. The progress bar shown at its first step is hidden either by
        // setCompleteSessions or by whichever read is cancelled.
        getEventSessionKeywords();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes whichever confirmation dialog is still on screen when the activity stops; the
        // isAdded and isVisible checks skip dialogs that were never shown.
        if(mUnjoinDialog != null && mUnjoinDialog.isAdded() && mUnjoinDialog.isVisible()) {
            mUnjoinDialog.dismiss();
        }
        if(mJoinDialog != null && mJoinDialog.isAdded() && mJoinDialog.isVisible()) {
            mJoinDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The joined-sessions listener would otherwise keep this screen and its adapter.
        if (mParticipantSessionsListener != null) {
            mEventParticipantSessionsDatabaseReference.removeEventListener(mParticipantSessionsListener);
        }
    }

    /**
     * Reads the keyword index once. Each child key is a session id whose children are keyword ids
     * with Boolean values, and only the keys are kept. For example {s1: {k1: true, k2: true}}
     * becomes s1 -> [k1, k2]. keepSynced keeps a local copy in sync so this read can be answered
     * from the cache.
     */
    private void getEventSessionKeywords() {
        mProgressBar.setVisibility(View.VISIBLE);
        Query query = DatabaseTablesHelper.getEventSessionKeywordsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mEvent.getEventId());
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Retrieved session keywords snapshot: " + dataSnapshot.toString());
                mSessionKeywords = new HashMap<>();
                for(DataSnapshot sessionSnapShot : dataSnapshot.getChildren()) {
                    Log.d(TAG, "Session snapshot: " + sessionSnapShot.toString());
                    ArrayList<String> keywords = new ArrayList<>();
                    for(DataSnapshot keywordSnapshot : sessionSnapShot.getChildren()) {
                        Log.d(TAG, "Key: " + keywordSnapshot.getKey() + " Value: " + keywordSnapshot.getValue(Boolean.class));
                        keywords.add(keywordSnapshot.getKey());
                    }
                    mSessionKeywords.put(sessionSnapShot.getKey(), keywords);
                }
                Log.d(TAG, "Session keywords retrieved: " + mSessionKeywords.toString());
                Log.d(TAG, "Keywords master list: " + mKeywords);

                // The next step starts only here, after the map is built, because
                // getEventSessionsList looks up every session in mSessionKeywords.
                getEventSessionsList();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read ends the chain: the progress bar is hidden and no list is
                // built.
                mProgressBar.setVisibility(View.GONE);
                Log.e(TAG, "Error in retrieving session keywords", databaseError.toException());
            }
        });
    }

    /**
     * On the first call it arranges sessions, keeps scheduled ones, builds the adapter and
     * attaches the joined-sessions listener. Later calls only set the same adapter again. One load
     * calls this twice (after speaker details and in setCompleteSessions), so the listener is
     * attached only in the first branch.
     */
    private void updateUI() {

        if (mSessionKeywordAdapter == null) {
            mSessionsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

            // Runs before the filter below, so sessionsWithSchedule takes the order this leaves in
            // mSessions.
            Session.arrangeSessionsByDayAndTime(mSessions, ConferenceApplication.getInstance().getEvent());

            ArrayList<Session> sessionsWithSchedule = new ArrayList<>();
            for(Session session : mSessions) {
                // Sessions with a null day number are left out of the list shown.
                if(session.getDayNumber() != null) {
                    sessionsWithSchedule.add(session);
                }
            }

            mSessionKeywordAdapter = new SessionKeywordAdapter(mContext, sessionsWithSchedule, mKeywordChosen.getName(),
                    new SessionKeywordAdapter.SessionAdapterCallbacks() {
                        @Override
                        public void onJoinButtonClicked(Session session) {

                            // Stored so the dialog callbacks and the join and un-join writes know
                            // which session was tapped.
                            mSessionToProcess = session;

                            if(!session.isJoined()) {

                                if(!mJoinDialog.isAdded()) {
                                    mJoinDialog.show(getSupportFragmentManager(), mJoinDialog.getTag());
                                }
                                // The session is marked joined before the user answers.
                                // onNegativePressed undoes this for a cancelled join, and
                                // joinSession's error path undoes it after a rejected write. If
                                // the join dialog is already added, it is not shown again, but the
                                // mark is still set.
                                session.setJoined(true);
                            }
                            else {
                                if(!mUnjoinDialog.isAdded()) {
                                    mUnjoinDialog.show(getSupportFragmentManager(), mUnjoinDialog.getTag());
                                }
                            }
                        }

                        @Override
                        public void onSessionClicked(Session session) {
                        }

                        @Override
                        public void onFilterLoadingComplete(int size) {
                            Log.d(TAG, "Filter complete count: " + size);
                            // The list is shown once the adapter reports a count; a count of 0
                            // shows the empty-state text instead of leaving a blank list.
                            mSessionsRecyclerView.setVisibility(View.VISIBLE);

                            if(size == 0) {
                                mEmptyStateText.setVisibility(View.VISIBLE);
                            }
                            else {
                                mEmptyStateText.setVisibility(View.GONE);
                            }
                        }
                    });
            mSessionsRecyclerView.setAdapter(mSessionKeywordAdapter);
            // Attached only after the adapter is set, because the listener's callbacks call
            // updateSessionAttendance on it right away.
            getParticipantSessionsList();
        }
        else {
            mSessionsRecyclerView.setAdapter(mSessionKeywordAdapter);
        }
    }

    /**
     * Reads event-sessions/<eventId> once. Each child becomes a Session whose id is the child key
     * and whose keyword names come from mSessionKeywords and mKeywords.
     */
    private void getEventSessionsList() {

        Log.d(TAG, "Event received: " + mEvent.toString());

        Query query = mEventSessionsDatabaseReference.child(mEvent.getEventId());
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        mSessions = new ArrayList<>();
                        Session session;
                        ArrayList<String> sessionKeywordIds;
                        for(DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            session = snapshot.getValue(Session.class);
                            session.setSessionId(snapshot.getKey());
                            // Replaced with an empty list, so the only keywords the session ends
                            // up with are the names resolved below.
                            session.setKeywords(new ArrayList<String>());

                            Log.d(TAG, "Session id: " + session.getSessionId());
                            Log.d(TAG, "Session keywords: " + mSessionKeywords.toString());

                            sessionKeywordIds = mSessionKeywords.get(session.getSessionId());
                            if (sessionKeywordIds != null) {

                                Log.d(TAG, "Session keywords found: " + sessionKeywordIds.toString());

                                // Map each keyword id of the session to its keyword name
                                for(String keywordId : mSessionKeywords.get(session.getSessionId())) {
                                    for(Keyword keyword : mKeywords) {
                                        if(keyword.getKeywordId().equals(keywordId)) {
                                            session.getKeywords().add(keyword.getName());
                                            break;
                                        }
                                    }
                                }
                            }

                            mSessions.add(session);
                        }
                        // Continues the chain. Sessions have no speakers yet; those are attached
                        // after every speaker's details are read.
                        retrieveSessionSpeakers();
                        Log.d(TAG, "Retrieved sessions: " + mSessions.toString());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read ends the chain here, with the progress bar hidden and
                        // no adapter built.
                        Log.e(TAG, "Error in reading schedule list", databaseError.toException());
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Retrieve speaker list in event
     */
    private void retrieveSessionSpeakers() {
        Log.d(TAG, "In retrieve session speakers");

        // Retrieve session speaker IDs
        mEventSessionSpeakersQuery = DatabaseTablesHelper.getEventSpeakersListDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                mEvent.getEventId());

        // Reset on every run, then filled with one Speaker per child of the event's speaker list;
        // their User details are added later by callSpeakerDetailsListener.
        mSpeakerList = new ArrayList<>();

        mGetAllSpeakerEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot speakerDataSnapshot) {

                if (speakerDataSnapshot != null) {
                    Log.d(TAG, "Speaker datasnapshot is not null");

                    for (DataSnapshot snapshot : speakerDataSnapshot.getChildren()) {
                        Speaker s = new Speaker(snapshot);
                        mSpeakerList.add(s);
                    }

                    Log.d(TAG, "Base speaker list retrieved: " + mSpeakerList.toString());

                    // An empty speaker list goes straight to setCompleteSessions, which builds the
                    // adapter. Otherwise the detail chain starts at index 0.
                    if(mSpeakerList.size() > 0) {
                        //then call for details
                        callSpeakerDetailsListener(0);
                    }
                    else {
                        setCompleteSessions();
                    }
                }
                else {
                    Log.d(TAG, "Datasnapshot is null");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Speaker Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("Speaker Listener", "DB Error Message: " + databaseError.getMessage());

                // A cancelled speaker-list read hides the progress bar, and the adapter is never
                // built.
                mProgressBar.setVisibility(View.GONE);
            }
        };
        mEventSessionSpeakersQuery.keepSynced(true);
        mEventSessionSpeakersQuery.addListenerForSingleValueEvent(mGetAllSpeakerEventListener);
    }

    /**
     * Reads the user details of the speaker at count, then calls itself with count + 1 from the
     * callback, so reads run one after another. With 3 speakers it reads indexes 0, 1 and 2; after
     * index 2, newCount is 3, which is not below 3, so the chain finishes.
     */
    private void callSpeakerDetailsListener(final int count) {
        if(mEventSessionSpeakersQuery != null && mGetAllSpeakerEventListener != null) {
            // The previous listener is detached and the query dropped before the field is reused
            // for this speaker's user reference.
            mEventSessionSpeakersQuery.removeEventListener(mGetAllSpeakerEventListener);
            mEventSessionSpeakersQuery = null;
        }

        try {
            mEventSessionSpeakersQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    mSpeakerList.get(count).getSpeakerKey());

            // Use the firebase reference from key
            mGetAllSpeakerEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot speakerDataSnapshot) {

                    //If speaker details exist
                    if (speakerDataSnapshot != null) {
                        Speaker currentSpeaker = mSpeakerList.get(count);
                        User user = speakerDataSnapshot.getValue(User.class);
                        // The User is stored on the Speaker object held in mSpeakerList, which is
                        // the object later matched against sessions.
                        currentSpeaker.setSpeakerUserObject(user);

                        int newCount = count + 1;
                        if (newCount < mSpeakerList.size()) {
                            callSpeakerDetailsListener(newCount);
                        } else {
                            Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                            // The adapter is built first; then each session gets the speakers
                            // whose session-id list has an entry for it. For example, a speaker
                            // listing s1 and s3 is attached to both sessions. setCompleteSessions
                            // then sets the adapter again and hides the progress bar.
                            updateUI();

                            for(Session session : mSessions) {
                                ArrayList<Speaker> speakers = new ArrayList<>();
                                for(Speaker speaker : mSpeakerList) {
                                    if(speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                        speakers.add(speaker);
                                    }
                                }
                                session.setSpeakers(speakers);
                            }

                            setCompleteSessions();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                    Log.e("Speaker Detail", "DB Error Details: " + databaseError.getDetails());
                    Log.e("Speaker Detail", "DB Error Message: " + databaseError.getMessage());

                    // A cancelled read skips this speaker, leaving its User unset, and the chain
                    // goes on. If it was the last speaker, the adapter is built and the progress
                    // bar hidden without attaching speakers to sessions.
                    int newCount = count + 1;
                    if (newCount < mSpeakerList.size()) {
                        callSpeakerDetailsListener(newCount);
                    } else {
                        updateUI();
                        Log.d(TAG, "Cancelled: COMPLETE Speaker details: " + mSpeakerList.toString());
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            };
            mEventSessionSpeakersQuery.keepSynced(true);
            mEventSessionSpeakersQuery.addListenerForSingleValueEvent(mGetAllSpeakerEventListener);
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The final step of a successful load. Calling updateUI here builds the adapter when no
     * speaker chain ran, or sets it again after one did.
     */
    private void setCompleteSessions() {

        updateUI();

        // Complete recyclerview
        Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
        Log.d(TAG, "COMPLETE Session size: " + mSessions.size());

        mProgressBar.setVisibility(View.GONE);
    }

    private void getParticipantSessionsList() {

        // onChildAdded fires first for every session already joined and then for each later join.
        // This sets the initial joined state in the adapter. It is removed at destroy.
        mParticipantSessionsListener = mEventParticipantSessionsDatabaseReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "Participant session joined: " + dataSnapshot.getKey());
                // The child key is a session id, so each added child marks that session joined in
                // the adapter.
                mSessionKeywordAdapter.updateSessionAttendance(dataSnapshot.getKey(), true);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Participant session unjoined: " + dataSnapshot.getKey());
                // A removed child marks that session not joined.
                mSessionKeywordAdapter.updateSessionAttendance(dataSnapshot.getKey(), false);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Error in retrieving child update", databaseError.toException());
            }
        });
    }

    @Override
    public void onNegativePressed() {
        // The dialog being closed is still added here: a cancelled join shows the session as not
        // joined again, a cancelled un-join keeps it joined.
        mSessionKeywordAdapter.notifyDataSetChanged();
        // Null only when no join button has been tapped yet; in that case only the refresh above
        // runs.
        if(mSessionToProcess != null) {
            mSessionKeywordAdapter.updateSessionAttendance(mSessionToProcess.getSessionId(), mUnjoinDialog.isAdded());
        }
    }

    /**
     * The action is chosen by which dialog is still added, and the join dialog is checked first.
     * If neither dialog is added, nothing is written.
     */
    @Override
    public void onPositivePressed() {
        if(mJoinDialog.isAdded()) {
            Log.d(TAG, "Joining session: " + mSessionToProcess.toString());
            joinSession();
        }
        else if(mUnjoinDialog.isAdded()) {
            Log.d(TAG, "Unjoining session: " + mSessionToProcess.toString());
            unjoinSession();
        }
    }

    /**
     * Writes type "reserved" under event-session-participants/<eventId>/<sessionId>/<uid>.
     * updateChildren merges, so other fields already at that node stay. The adapter already shows
     * the session as joined from the button tap.
     */
    private void joinSession() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("event-session-participants")
                .child(mEvent.getEventId())
                .child(mSessionToProcess.getSessionId())
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", "reserved");
        databaseReference.updateChildren(data, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Log.d(TAG, "Success: " + databaseReference.getKey());
                } else {
                    Log.e(TAG, "Failed to write to db", databaseError.toException());
                    // Any exception from showing the message is caught, so the revert below still
                    // runs.
                    try {
                        UiUtil.showToastMessage(mContext, getString(R.string.error_message_max_seats_reached));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Undoes the joined mark set when the button was tapped, so a rejected write
                    // shows the session as not joined.
                    if (mSessionKeywordAdapter != null) {
                        mSessionKeywordAdapter.notifyDataSetChanged();
                        mSessionKeywordAdapter.updateSessionAttendance(mSessionToProcess.getSessionId(), false);
                    }
                }
            }
        });

        Log.d(TAG, "Database reference: " + databaseReference.getKey());
    }

    /**
     * Clears this user's participant entry for mSessionToProcess. On failure it only logs, and no
     * attendance mark is changed here.
     */
    private void unjoinSession() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("event-session-participants")
                .child(mEvent.getEventId())
                .child(mSessionToProcess.getSessionId())
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        HashMap<String, Object> data = new HashMap<>();
        // setValue replaces the whole node with a map whose only value is null. The Realtime
        // Database stores no null values, so the write removes the entry.
        data.put("type", null);
        databaseReference.setValue(data, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Log.d(TAG, "Success: " + databaseReference.getKey());
                } else {
                    Log.e(TAG, "Failed to write to db", databaseError.toException());
                }
            }
        });

        Log.d(TAG, "Database reference: " + databaseReference.getKey());
    }
}
