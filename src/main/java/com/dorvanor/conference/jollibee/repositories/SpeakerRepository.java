/*
 * Reads an event's speakers node once per call and posts the speakers as a list on a new LiveData.
 * Each child snapshot goes to the Speaker constructor. The node reference is fixed in the
 * constructor for one event key.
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
import com.dorvanor.conference.jollibee.models.Speaker;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an event's speakers; their user details are read by the caller.
 */
public class SpeakerRepository {
    /**
     * Only the constructor uses this instance.
     */
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference eventSpeakersDatabaseReference;

    public SpeakerRepository(String eventKey) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Resolved once, so each call reads the same event's speakers.
        eventSpeakersDatabaseReference = DatabaseTablesHelper.getEventSpeakersListDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    /** Posts the speakers in key order, or null when the event has none. */
    public LiveData<List<Speaker>> getListOfSpeakers() {
        final MutableLiveData<List<Speaker>> data = new MutableLiveData<>();
        eventSpeakersDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    List<Speaker> speakers = new ArrayList<>();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        // Each child snapshot is passed whole to the Speaker constructor.
                        speakers.add(new Speaker(ds));
                    }
                    data.postValue(speakers);
                } else {
                    data.postValue(null);
                }
            }

            // A cancelled read posts nothing, so observers receive no value.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return data;
    }
}
