/*
 * Reads single event nodes into new LiveData objects, one read per call. getMainEvent reuses
 * getEventDetail with the key given at construction. getEventDetail maps the node to Event and
 * copies the node key into eventId.
 */
package com.dorvanor.conference.jollibee.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.jollibee.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.jollibee.models.Event;

/**
 * Reads events (events/<eventId>); each getter posts one Event, or null when it is absent.
 */
public class EventsRepository {
    private FirebaseDatabase firebaseDatabase;
    /**
     * Key of the main event; only getMainEvent uses it.
     */
    private String eventKey;

    public EventsRepository(String eventKey) {
        this.eventKey = eventKey;
        firebaseDatabase = FirebaseDatabase.getInstance();
    }

    /** The event whose key was given to the constructor. */
    public LiveData<Event> getMainEvent() {
        return getEventDetail(eventKey);
    }

    public LiveData<Event> getEventDetail(String eventId) {
        final MutableLiveData<Event> data = new MutableLiveData<>();
        // The reference is built from the eventId argument, so any event can be read, not only the
        // constructor's.
        DatabaseTablesHelper.getCurrentEventDatabaseReference(firebaseDatabase.getReference(), eventId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Event event = dataSnapshot.getValue(Event.class);
                        // The key is not a mapped field, so it is copied in here. This step is
                        // skipped when the node is absent, because event is then null.
                        if (event != null) {
                            event.setEventId(dataSnapshot.getKey());
                        }
                        data.postValue(event);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        return data;
    }
}
