/*
 * Looks up one stored rating for each pair of target and user, under the event's exhibitor,
 * speaker or session ratings node, at the target id and then the user id. The three getters only
 * build that path and pass it to readRating, which does one read and posts the mapped EventRatings
 * or null. getExhibitorRating and getSessionRating create and return a new LiveData.
 * getSpeakerRating posts into the caller's MutableLiveData instead, so the caller can observe one
 * object across lookups.
 */
package com.dorvanor.conference.jollibee.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.models.EventRatings;

/**
 * Reads a user's earlier review of a speaker, session or exhibitor; null when there is none.
 */
public class EventRatingsRepository {
    private FirebaseDatabase firebaseDatabase;
    /**
     * Event key fixed at construction; each getter builds its path from it on every call.
     */
    private String eventKey;

    public EventRatingsRepository(String eventKey) {
        this.eventKey = eventKey;
        firebaseDatabase = FirebaseDatabase.getInstance();
    }

    public LiveData<EventRatings> getExhibitorRating(String exhibitorId, String userId) {
        MutableLiveData<EventRatings> data = new MutableLiveData<>();
        readRating(DatabaseTablesHelper.getEventExhibitorRatingsListDatabaseReference(firebaseDatabase.getReference(), eventKey)
                .child(exhibitorId).child(userId), data);
        return data;
    }

    /**
     * Returns nothing. The result is posted into data, which the caller already holds.
     */
    public void getSpeakerRating(String speakerId, String userId, MutableLiveData<EventRatings> data) {
        readRating(DatabaseTablesHelper.getEventSpeakerRatingsListDatabaseReference(firebaseDatabase.getReference(), eventKey)
                .child(speakerId).child(userId), data);
    }

    public LiveData<EventRatings> getSessionRating(String sessionId, String userId) {
        MutableLiveData<EventRatings> data = new MutableLiveData<>();
        readRating(DatabaseTablesHelper.getEventSessionRatingsListDatabaseReference(firebaseDatabase.getReference(), eventKey)
                .child(sessionId).child(userId), data);
        return data;
    }

    private void readRating(DatabaseReference reference, final MutableLiveData<EventRatings> data) {
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue with a class maps the node to EventRatings; an absent node gives null,
                // which is posted as it is.
                data.postValue(dataSnapshot.getValue(EventRatings.class));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
