/*
 * Shows the live questions of one conference session from Firebase Realtime Database and lets the
 * user write, like and unlike questions. Each question add or change event runs a chain of steps:
 * checkLikedStatus reads the current user's like entry, then callUserDetailsListener loads the
 * author, and only then is the question put into the local list, sorted by likes and handed to the
 * adapter. A second listener on the user's own participant entry keeps isUserParticipating current
 * and copies it into the parent SessionDetailsFragment; that flag gates liking, unliking and
 * writing. References and listeners are built in onCreateView, attached in onStart and detached in
 * onStop.
 */
package com.dorvanor.conference.jollibee.fragments.session;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.ConferenceApplication;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.activities.session.WriteQuestionActivity;
import com.dorvanor.conference.jollibee.adapters.recycleradapters.SessionLiveQuestionsAdapter;
import com.dorvanor.conference.jollibee.helpers.AnimationUtil;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.helpers.UiUtil;
import com.dorvanor.conference.jollibee.models.Event;
import com.dorvanor.conference.jollibee.models.EventSessionQuestion;
import com.dorvanor.conference.jollibee.models.Session;
import com.dorvanor.conference.jollibee.models.User;
import com.dorvanor.conference.jollibee.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

/**
 * Acts as the adapter's interaction callback, so like and unlike taps on a row arrive here as
 * likeQuestion and unlikeQuestion with that row's question.
 */
public class SessionLiveQaFragment extends ThemedFragment
        implements SessionLiveQuestionsAdapter.OnQuestionInteractionCallbacks {

    private static final String TAG = SessionLiveQaFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the Parcelable session and onCreate reads it back.
     */
    private static final String ARG_SESSION = "session";

    private TextView writeQuestionButtonText;

    /**
     * These references and listeners are created in onCreateView; onStart and onStop test them for
     * null, so they stay unattached until a view has been created.
     */
    private DatabaseReference eventSessionQuestionsDatabaseReference;
    private ChildEventListener eventSessionQuestionsChildListener;
    private DatabaseReference eventSessionParticipantsDatabaseReference;
    private ChildEventListener eventSessionParticipantsChildListener;
    private DatabaseReference eventSessionQuestionLikesDatabaseReference;
    private ChildEventListener eventSessionQuestionLikesChildListener;
    private Session session;

    private SessionLiveQuestionsAdapter eventSessionAdapter;
    private RecyclerView sessionQuestionsRecyclerView;
    /**
     * Local copy of the displayed questions, kept to at most one entry per question id, because
     * callUserDetailsListener removes any entry with the same id before adding the new one.
     */
    private ArrayList<EventSessionQuestion> eventSessionQuestions;

    /**
     * Request code passed to startActivityForResult when the write-question screen is opened.
     */
    public static final int REQUEST_CODE_WRITE_QUESTION = 1;
    private Event event;
    /**
     * Starts true until checkIfUserIsParticipating reads whether the user's entry has a "logs"
     * child; the participant listener then follows that child being added or removed.
     */
    private boolean isUserParticipating = true;

    /**
     * Use this factory rather than the constructor, because onCreateView dereferences session and
     * session is only set from these arguments.
     */
    public static SessionLiveQaFragment newInstance(Session session) {
        SessionLiveQaFragment fragment = new SessionLiveQaFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION, session);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            session = getArguments().getParcelable(ARG_SESSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Taken from the application singleton on each view creation, so the event id used in
        // every path below is the one current at that moment.
        event = ConferenceApplication.getInstance().getEvent();
        eventSessionQuestions = new ArrayList<>();
        // The path ends in the current user's uid, so this reference and its child listener only
        // see this user's own participant entry.
        eventSessionParticipantsDatabaseReference = DatabaseTablesHelper.getEventSessionParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), event.getEventId(), session.getSessionId(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
        eventSessionParticipantsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Log.d(TAG, "Child added: " + snapshot.toString());
                // Only the "logs" key matters; any other child of the user's entry is logged and
                // ignored.
                if (snapshot.getKey().equalsIgnoreCase("logs")) {
                    isUserParticipating = true;
                    updateUserParticipationState(isUserParticipating);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Log.d(TAG, "Child changed: " + snapshot.toString());
                // A change to "logs" means the child still exists, so the user is still treated as
                // participating.
                if (snapshot.getKey().equalsIgnoreCase("logs")) {
                    isUserParticipating = true;
                    updateUserParticipationState(isUserParticipating);
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                Log.d(TAG, "Child removed: " + snapshot.toString());
                // Removing "logs" withdraws participation, which blocks liking, unliking and, for
                // most sessions, writing.
                if (snapshot.getKey().equalsIgnoreCase("logs")) {
                    isUserParticipating = false;
                    updateUserParticipationState(isUserParticipating);
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        eventSessionQuestionsDatabaseReference = DatabaseTablesHelper.getEventSessionQuestionsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), event.getEventId(), session.getSessionId());
        // keepSynced keeps this path cached and synchronised locally even while no listener is
        // attached between onStop and onStart.
        eventSessionQuestionsDatabaseReference.keepSynced(true);
        eventSessionQuestionsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Log.d(TAG, "Child added: " + snapshot.toString());
                EventSessionQuestion eventSessionQuestion = snapshot.getValue(EventSessionQuestion.class);
                // The question id is the snapshot key, and it is set here so every later lookup by
                // id, here and in the callbacks, can match entries.
                eventSessionQuestion.setQuestionId(snapshot.getKey());
                // Added and changed questions take the same asynchronous route, so a question only
                // appears or refreshes once both the like read and the author read have returned.
                checkLikedStatus(eventSessionQuestion);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                EventSessionQuestion eventSessionQuestion = snapshot.getValue(EventSessionQuestion.class);
                eventSessionQuestion.setQuestionId(snapshot.getKey());
                checkLikedStatus(eventSessionQuestion);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                Log.d(TAG, "Child removed: " + snapshot.toString());
                EventSessionQuestion eventSessionQuestion = snapshot.getValue(EventSessionQuestion.class);
                eventSessionQuestion.setQuestionId(snapshot.getKey());
                // Removes the first local entry whose id matches; if none matches, the list is
                // left unchanged and the adapter is still told to remove the question.
                for (int i = 0; i < eventSessionQuestions.size(); i++) {
                    if (eventSessionQuestion.getQuestionId().equals(eventSessionQuestions.get(i).getQuestionId())) {
                        eventSessionQuestions.remove(i);
                        break;
                    }
                }
                eventSessionAdapter.removeData(eventSessionQuestion);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        eventSessionQuestionLikesDatabaseReference = DatabaseTablesHelper.getEventSessionQuestionLikesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), event.getEventId(), session.getSessionId());
        eventSessionQuestionLikesDatabaseReference.keepSynced(true);

        View view = inflater.inflate(R.layout.fragment_session_live_qa, container, false);

        writeQuestionButtonText = view.findViewById(R.id.text_write_question_button);
        writeQuestionButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writing is refused only when the user is not participating and the session is
                // not both open to all and ratable. For example, a non-participant on a session
                // that is open to all but not ratable is refused, while any participant is always
                // let through.
                if (!isUserParticipating && !(session.isOpenToAll() && session.isRatable())) {
                    // Fragment.getString throws IllegalStateException when the fragment is not
                    // attached, so the toast is wrapped to keep a late click from crashing.
                    try {
                        UiUtil.showToastMessage(getContext(), getString(R.string.error_message_prohibited_interaction_session));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                Intent writeQuestionIntent = WriteQuestionActivity.newIntent(getContext(), session);
                startActivityForResult(writeQuestionIntent, REQUEST_CODE_WRITE_QUESTION);
                AnimationUtil.slideToLeftTransition(((AppCompatActivity)getActivity()));
            }
        });

        sessionQuestionsRecyclerView = view.findViewById(R.id.recycler_view_session_questions);
        sessionQuestionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives this fragment as its interaction callback and the parent fragment
        // as a separate argument, alongside the theme helper inherited from ThemedFragment.
        eventSessionAdapter = new SessionLiveQuestionsAdapter(getContext(), getParentFragment(), this, mThemeUtil);
        sessionQuestionsRecyclerView.setAdapter(eventSessionAdapter);

        // One-time read that sets the starting participation state; until it returns, the field
        // keeps its initial value of true.
        checkIfUserIsParticipating();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attached here and removed in onStop so that each start adds exactly one listener.
        // Without the removal, every restart would stack another listener and each question would
        // be processed several times.
        if (eventSessionQuestionsDatabaseReference != null && eventSessionQuestionsChildListener != null) {
            eventSessionQuestionsDatabaseReference.addChildEventListener(eventSessionQuestionsChildListener);
        }
        if (eventSessionParticipantsDatabaseReference != null && eventSessionParticipantsChildListener != null) {
            eventSessionParticipantsDatabaseReference.addChildEventListener(eventSessionParticipantsChildListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (eventSessionQuestionsDatabaseReference != null && eventSessionQuestionsChildListener != null) {
            eventSessionQuestionsDatabaseReference.removeEventListener(eventSessionQuestionsChildListener);
        }
        if (eventSessionParticipantsDatabaseReference != null && eventSessionParticipantsChildListener != null) {
            eventSessionParticipantsDatabaseReference.removeEventListener(eventSessionParticipantsChildListener);
        }
    }

    private void checkIfUserIsParticipating() {
        // Attendance is confirmed by a "logs" child under the user's entry of the session.
        eventSessionParticipantsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Participation depends only on whether a "logs" child exists, not on its
                // contents.
                isUserParticipating = snapshot.hasChild("logs");
                updateUserParticipationState(isUserParticipating);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Failed to read the user's participation", error.toException());
            }
        });
    }

    private void checkLikedStatus(EventSessionQuestion actualEventSessionQuestion) {
        // Likes are stored per question and then per uid, so this path points at the current
        // user's single like entry for this question.
        Query userQuery = eventSessionQuestionLikesDatabaseReference.child(actualEventSessionQuestion.getQuestionId()).child(ConferenceApplication.getInstance().getFirebaseUser().getUid());
        userQuery.keepSynced(true);
        userQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot != null) {
                    Log.d(TAG, "Received like list: " + snapshot.toString());
                    Boolean isLiked = snapshot.getValue(Boolean.class);
                    // Any stored Boolean counts as liked, even false; only an absent entry, which
                    // unlikeQuestion produces by writing null, reads as not liked.
                    if (isLiked != null) {
                        Log.d(TAG, "User liked");
                        actualEventSessionQuestion.setLiked(true);
                    } else {
                        Log.d(TAG, "User did not like");
                        actualEventSessionQuestion.setLiked(false);
                    }
                    // The author lookup is chained after the like check so the question enters the
                    // list with both its liked flag and its author set.
                    callUserDetailsListener(actualEventSessionQuestion);
                } else {
                    Log.w(TAG, "event-session-question-likes datasnapshot is null");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("User Likes", "DB Error Details: " + error.getDetails());
                Log.e("User Likes", "DB Error Message: " + error.getMessage());
            }
        });
    }

    private void callUserDetailsListener(EventSessionQuestion actualEventSessionQuestion) {
        // Loads the author's user record from the uid in the question's askedBy field.
        Query userDetailsQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), actualEventSessionQuestion.getAskedBy());
        userDetailsQuery.keepSynced(true);
        userDetailsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot != null) {
                    User author = snapshot.getValue(User.class);
                    actualEventSessionQuestion.setAuthor(author);

                    // Replaces by id, so a changed question overwrites its old entry instead of
                    // appearing twice.
                    for (int i = 0; i < eventSessionQuestions.size(); i ++) {
                        if (eventSessionQuestions.get(i).getQuestionId().equals(actualEventSessionQuestion.getQuestionId())) {
                            eventSessionQuestions.remove(i);
                            break;
                        }
                    }

                    eventSessionQuestions.add(actualEventSessionQuestion);
                    // The whole list is re-sorted and handed to the adapter after every insert, so
                    // the display order always follows the current like counts.
                    sortByNumberOfLikes();

                    eventSessionAdapter.setData(eventSessionQuestions);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("User Listener", "DB Error Details: " + error.getDetails());
                Log.e("User Listener", "DB Error Message: " + error.getMessage());
            }
        });
    }

    /**
     * Orders questions newest first. A pair in which either question or either timestamp is null
     * compares as equal and keeps its relative order.
     */
    private void sortByTimestamp() {
        try {
            Collections.sort(eventSessionQuestions, new Comparator<EventSessionQuestion>() {
                @Override
                public int compare(EventSessionQuestion eventSessionQuestion, EventSessionQuestion otherEventSessionQuestion) {
                    if (eventSessionQuestion == null || otherEventSessionQuestion == null) {
                        return 0;
                    }
                    if (eventSessionQuestion.getCreatedAtTimestamp() == null || otherEventSessionQuestion.getCreatedAtTimestamp() == null) {
                        return 0;
                    }
                    // The arguments are swapped to make the order descending: timestamps 100 and
                    // 200 give the one at 200 first.
                    return otherEventSessionQuestion.getCreatedAtTimestamp().compareTo(eventSessionQuestion.getCreatedAtTimestamp());
                }
            });
        } catch (ConcurrentModificationException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Orders questions by totalLikes, descending. Collections.sort is stable, so questions with
     * equal counts keep their insertion order; for example, counts 3, 7, 5 become 7, 5, 3.
     */
    private void sortByNumberOfLikes() {
        try {
            Collections.sort(eventSessionQuestions, new Comparator<EventSessionQuestion>() {
                @Override
                public int compare(EventSessionQuestion eventSessionQuestion, EventSessionQuestion otherEventSessionQuestion) {
                    Integer questionLikes = eventSessionQuestion.getTotalLikes();
                    Integer otherQuestionLikes = otherEventSessionQuestion.getTotalLikes();
                    return otherQuestionLikes.compareTo(questionLikes);
                }
            });
        } catch (ConcurrentModificationException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void likeQuestion(EventSessionQuestion actualEventSessionQuestion) {
        if (isUserParticipating) {
            // Writes true under the question id and the uid. The completion listener only logs,
            // and no local question or list is changed here; the list changes only when a question
            // child event arrives.
            eventSessionQuestionLikesDatabaseReference.child(actualEventSessionQuestion.getQuestionId()).child(ConferenceApplication.getInstance().getFirebaseUser().getUid()).setValue(true, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        Log.i(TAG, "Successfully liked question");
                    } else {
                        Log.e(TAG, "Failed to write to event-session-question-likes db", databaseError.toException());
                    }
                }
            });
        } else {
            // Same attachment guard as in the write button; an unattached fragment makes
            // getContext return null.
            try {
                UiUtil.showToastMessage(getContext(), "You should confirm your attendance first before you can interact");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void unlikeQuestion(EventSessionQuestion actualEventSessionQuestion) {
        if (isUserParticipating) {
            // Writing null deletes the user's entry, which checkLikedStatus then reads as not
            // liked.
            eventSessionQuestionLikesDatabaseReference.child(actualEventSessionQuestion.getQuestionId()).child(ConferenceApplication.getInstance().getFirebaseUser().getUid()).setValue(null, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        Log.i(TAG, "Successfully unliked question");
                    } else {
                        Log.e(TAG, "Failed to write to event-session-question-likes db", databaseError.toException());
                    }
                }
            });
        } else {
            try {
                UiUtil.showToastMessage(getContext(), "You should confirm your attendance first before you can interact");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The parameter shadows the field of the same name. The value is written straight into the
     * parent's field, and any other parent type only logs a warning, leaving the parent's copy
     * unchanged.
     */
    private void updateUserParticipationState(boolean isUserParticipating) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof SessionDetailsFragment) {
            ((SessionDetailsFragment) parentFragment).isUserParticipating = isUserParticipating;
        } else {
            Log.w(TAG, "Failed to update parent fragment isUserParticipating field");
        }
    }
}
