/*
 * Builds LiveData views over several nodes scoped to an event. The sessions node is fixed at
 * construction; the participant sessions, session keywords and session participants nodes are
 * located on each call from the ids passed in. Every getter runs one single-value read and posts
 * once. Sessions go through toSession, which maps the node and copies its key into sessionId.
 * Lists of ids go through getKeys, and raw nodes go through getSnapshot; both post null when the
 * node is absent.
 */
package com.dorvanor.conference.jollibee.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.models.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an event's sessions, their keywords and who joined or attended them. Each getter posts
 * one value, null when the node is absent.
 */
public class SessionsRepository {
    private FirebaseDatabase firebaseDatabase;
    /**
     * Sessions node of the constructor's event. The other getters take eventId on their own, so
     * they can read a different event's nodes.
     */
    private DatabaseReference eventSessionsDatabaseReference;

    public SessionsRepository(String eventKey) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        eventSessionsDatabaseReference = DatabaseTablesHelper.getEventSessionsDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    public LiveData<List<Session>> getEventsSessionList() {
        final MutableLiveData<List<Session>> data = new MutableLiveData<>();
        eventSessionsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    List<Session> sessions = new ArrayList<>();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        // Each child becomes a Session carrying its key as sessionId.
                        sessions.add(toSession(ds));
                    }
                    data.postValue(sessions);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return data;
    }

    public LiveData<Session> getEventSession(String sessionId) {
        final MutableLiveData<Session> data = new MutableLiveData<>();
        // sessionId is used as a child path segment below the sessions node.
        eventSessionsDatabaseReference.child(sessionId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The null check comes first because toSession needs a present node.
                data.postValue(dataSnapshot.getValue() != null ? toSession(dataSnapshot) : null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return data;
    }

    /**
     * Precondition: the snapshot holds a value. getValue returns null for an absent node, and
     * setSessionId would then be called on null.
     */
    private static Session toSession(DataSnapshot dataSnapshot) {
        Session session = dataSnapshot.getValue(Session.class);
        session.setSessionId(dataSnapshot.getKey());
        return session;
    }

    /** The ids of the sessions the user joined (event-participant-sessions/<event>/<uid>). */
    public LiveData<List<String>> getJoinedSessionsIds(String userId, String eventId) {
        // Only the keys are kept; the values stored under each session id are not read.
        return getKeys(DatabaseTablesHelper.getEventParticipantSessionsDatabaseReference(firebaseDatabase.getReference(), eventId, userId));
    }

    /** event-session-keywords/<event>: session id -> keyword id -> true. */
    public LiveData<DataSnapshot> getAllSessionKeywords(String eventId) {
        return getSnapshot(DatabaseTablesHelper.getEventSessionKeywordsDatabaseReference(firebaseDatabase.getReference(), eventId));
    }

    /** The keyword ids of one session. */
    public LiveData<List<String>> getSessionKeywords(String sessionId, String eventId) {
        // The keyword ids are the child keys under this session's entry.
        return getKeys(DatabaseTablesHelper.getEventSessionKeywordsDatabaseReference(firebaseDatabase.getReference(), eventId).child(sessionId));
    }

    /** event-session-participants/<event>/<session>/<attendee>: {type, logs}. */
    public LiveData<DataSnapshot> getSessionAttendanceDetails(String sessionId, String attendeeId, String eventId) {
        return getSnapshot(DatabaseTablesHelper.getEventSessionParticipantsDatabaseReference(firebaseDatabase.getReference(), eventId, sessionId, attendeeId));
    }

    /**
     * Posts the snapshot itself, so callers can walk its nested children. An absent node posts
     * null rather than an empty snapshot.
     */
    private LiveData<DataSnapshot> getSnapshot(Query query) {
        final MutableLiveData<DataSnapshot> data = new MutableLiveData<>();
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                data.postValue(dataSnapshot.getValue() != null ? dataSnapshot : null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return data;
    }

    /**
     * Keys come in key order for these plain references. For example, children {s1: true, s2:
     * true} post [s1, s2].
     */
    private LiveData<List<String>> getKeys(Query query) {
        final MutableLiveData<List<String>> data = new MutableLiveData<>();
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    List<String> keys = new ArrayList<>();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        // Only the key is collected; the child's value is ignored.
                        keys.add(ds.getKey());
                    }
                    data.postValue(keys);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return data;
    }
}
