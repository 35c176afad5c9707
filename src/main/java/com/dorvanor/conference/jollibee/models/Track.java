package com.dorvanor.conference.jollibee.models;

import com.google.firebase.database.Exclude;

/**
 * A track of an event's programme, event-tracks/<event>/<trackId> = {name}; sessions name it in
 * their track_id.
 */
public class Track {

    private String trackId;
    private String name;

    public Track() {
    }

    @Exclude
    public String getTrackId() {
        return trackId;
    }

    @Exclude
    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
