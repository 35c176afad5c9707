package com.dorvanor.conference.jollibee.models;

import com.google.firebase.database.DataSnapshot;

/**
 * Points earned or lost by a participant, event-participant-points/<event>/<uid>/<key> = {value,
 * type, created_at_timestamp}; a negative value is a deduction.
 */
public class EventParticipantPoints {

    private String userKey;
    private Long value;

    public EventParticipantPoints(DataSnapshot dataSnapshot, String userKey) {
        this.userKey = userKey;
        value = dataSnapshot.child("value").getValue(Long.class);
    }

    public String getUserKey() {
        return userKey;
    }

    public Long getValue() {
        return value;
    }
}
