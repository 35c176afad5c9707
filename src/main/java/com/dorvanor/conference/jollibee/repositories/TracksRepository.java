/*
 * Reads every track under one event once and exposes them as a LiveData list. The constructor
 * resolves the event's tracks reference. getTrackList attaches a single-value listener and returns
 * the LiveData at once, before any data arrives. Each child becomes a Track whose id comes from
 * the child's key.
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
import com.dorvanor.conference.jollibee.models.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an event's tracks.
 */
public class TracksRepository {
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference eventTracksDatabaseReference;

    public TracksRepository(String eventKey) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        eventTracksDatabaseReference = DatabaseTablesHelper.getEventTracksDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    /** Posts the tracks in key order, or null when the event has none. */
    public LiveData<List<Track>> getTrackList() {
        final MutableLiveData<List<Track>> data = new MutableLiveData<>();
        eventTracksDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An event with no tracks node gives a null value, so null is posted instead of an
                // empty list.
                if (dataSnapshot.getValue() != null) {
                    List<Track> tracks = new ArrayList<>();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        Track track = ds.getValue(Track.class);
                        // The track id lives only in the child key, so it is copied onto the
                        // object.
                        track.setTrackId(ds.getKey());
                        tracks.add(track);
                    }
                    data.postValue(tracks);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // A new LiveData is made per call, so calling twice starts two separate reads.
        return data;
    }
}
