package com.dorvanor.conference.jollibee.models;

import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;
import java.util.Map;

/**
 * What a participant shares for networking, event-participants/<event>/<uid>/networking =
 * {email, contact_number}; the participant is listed in networking only when this node exists.
 * Favourite and notes come from event-participant-favorites/<event>/<viewer uid>/<uid>.
 */
public class EventNetworking {

    private String participantKey;
    private String email;
    private String contactNumber;
    private boolean userIsFavorite;
    private String userNetworkingNotes;

    public EventNetworking(DataSnapshot dataSnapshot) {
        email = dataSnapshot.child("email").getValue(String.class);
        contactNumber = dataSnapshot.child("contact_number").getValue(String.class);
    }

    /** The networking node as the share and update screens write it. */
    public static Map<String, Object> toMap(String email, String contactNumber) {
        Map<String, Object> map = new HashMap<>();
        map.put("email", email);
        map.put("contact_number", contactNumber);
        return map;
    }

    public String getParticipantKey() {
        return participantKey;
    }

    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    public String getEmail() {
        return email;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public boolean isUserIsFavorite() {
        return userIsFavorite;
    }

    public void setUserIsFavorite(boolean userIsFavorite) {
        this.userIsFavorite = userIsFavorite;
    }

    public String getUserNetworkingNotes() {
        return userNetworkingNotes;
    }

    public void setUserNetworkingNotes(String userNetworkingNotes) {
        this.userNetworkingNotes = userNetworkingNotes;
    }
}
