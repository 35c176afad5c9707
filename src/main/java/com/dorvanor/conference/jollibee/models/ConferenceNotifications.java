/*
 * A Firebase Realtime Database bean for a notification. The no-argument constructor and the
 * getter/setter pairs let the database map a node to this object and back.
 */
package com.dorvanor.conference.jollibee.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

/**
 * A notification of an event, event-notifications/<event>/<key> = {title, message,
 * created_at_timestamp, is_active}; the repository orders by created_at_timestamp.
 */
public class ConferenceNotifications {

    private String key;
    private String title;
    private String message;
    /**
     * Starts as true, so a node without is_active reads as active.
     */
    private boolean active = true;

    public ConferenceNotifications() {
    }

    @Exclude
    public String getKey() {
        return key;
    }

    @Exclude
    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Annotating both getter and setter maps active to the stored name is_active in both
     * directions.
     */
    @PropertyName("is_active")
    public boolean isActive() {
        return active;
    }

    @PropertyName("is_active")
    public void setActive(boolean active) {
        this.active = active;
    }
}
