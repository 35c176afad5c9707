/*
 * A Firebase bean for a sponsor or exhibitor. The database fills name, type and is_active. key and
 * the logo Uri are @Exclude, so they are neither read nor written, and are set afterwards with
 * their setters.
 */
package com.dorvanor.conference.jollibee.models;

import android.net.Uri;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

/**
 * A sponsor or exhibitor, event-partners/<event>/<key> = {name, type, is_active};
 * type is "sponsor" or "exhibitor". Its logo is <key>.jpg in the event's partners folder.
 */
public class EventPartners {

    /**
     * The two values that the stored type string is compared against; type itself is a plain
     * string, so any other value passes through unchecked.
     */
    public static final String TYPE_SPONSOR = "sponsor";
    public static final String TYPE_EXHIBITOR = "exhibitor";

    private String key;
    private String name;
    private String type;
    /**
     * Defaults to true, so a node without is_active counts as active.
     */
    private boolean active = true;
    private Uri imageUrl;

    public EventPartners() {
    }

    @Exclude
    public String getKey() {
        return key;
    }

    @Exclude
    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @PropertyName("is_active")
    public boolean isActive() {
        return active;
    }

    @PropertyName("is_active")
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Not mapped by the database; stays null until setImageUrl is called.
     */
    @Exclude
    public Uri getImageUrl() {
        return imageUrl;
    }

    @Exclude
    public void setImageUrl(Uri imageUrl) {
        this.imageUrl = imageUrl;
    }
}
