/*
 * Turns one single-value read of an event's notifications node into a LiveData list. The
 * constructor fixes the node reference for one event key. Each getNotificationsList call starts a
 * fresh read and returns a new LiveData, which receives one post when the read completes.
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
import com.dorvanor.conference.jollibee.models.ConferenceNotifications;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an event's notifications.
 */
public class ConferenceNotificationsRepository {
    /**
     * Database instance the reference is taken from; only the constructor uses it.
     */
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference eventNotificationsDatabaseReference;

    public ConferenceNotificationsRepository(String eventKey) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Resolved once, so every call reads the same event's node.
        eventNotificationsDatabaseReference = DatabaseTablesHelper.getEventNotificationsDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    /**
     * Posts the notifications oldest first, inactive ones (is_active false) only when
     * includeInactivity is true; null when the event has none.
     */
    public LiveData<List<ConferenceNotifications>> getNotificationsList(final Boolean includeInactivity) {
        final MutableLiveData<List<ConferenceNotifications>> data = new MutableLiveData<>();
        // orderByChild sorts ascending by created_at_timestamp and getChildren keeps that order,
        // which puts the oldest notification first.
        eventNotificationsDatabaseReference.orderByChild("created_at_timestamp")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            List<ConferenceNotifications> notifications = new ArrayList<>();
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                ConferenceNotifications notification = ds.getValue(ConferenceNotifications.class);
                                // The database key is not one of the mapped fields, so it is
                                // copied onto the object here.
                                notification.setKey(ds.getKey());
                                // Boolean.TRUE.equals treats a null includeInactivity like false.
                                // For example, with false, a notification whose isActive() is
                                // false is dropped.
                                if (notification.isActive() || Boolean.TRUE.equals(includeInactivity)) {
                                    notifications.add(notification);
                                }
                            }
                            // This can be an empty list rather than null when every notification
                            // is filtered out.
                            data.postValue(notifications);
                        } else {
                            data.postValue(null);
                        }
                    }

                    // A cancelled read posts nothing, so observers receive no value.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        // Returned before the read finishes; the list arrives later through postValue, on the main
        // thread.
        return data;
    }
}
