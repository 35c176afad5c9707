/*
 * A Firebase bean for an event node. The database fills the annotated getter/setter pairs under
 * their snake_case names. eventId and the keywords are @Exclude and set by their setters after the
 * read; tracks have only an @Exclude setter. The mapper sets only the children that are present,
 * so lists left out of the node keep their empty defaults.
 */
package com.dorvanor.conference.jollibee.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.List;

/**
 * An event, events/<eventId>: its name, colours, drawer features, the start of each day
 * (timestamps), start and end, and the party flag. Keywords and tracks live in their own nodes
 * and are set here after they are read.
 */
public class Event {

    private String eventId;
    private String name;
    private String primaryColor;
    private String accentColor;
    private List<FeaturesObject> features = new ArrayList<>();
    private List<Long> timestampList = new ArrayList<>();
    /**
     * Both timestamps are Long objects and stay null when the node lacks them, so callers must
     * check them before unboxing.
     */
    private Long eventStartTimestamp;
    private Long eventEndTimestamp;
    /**
     * A Boolean object that defaults to false, so a node without is_party_feature_enabled still
     * reads as disabled rather than null.
     */
    private Boolean eventIsPartyFeatureEnabled = false;
    /**
     * Because the keyword accessors are excluded, this list is never saved back into
     * events/<eventId> when the object is written.
     */
    private ArrayList<Keyword> eventKeywords = new ArrayList<>();
    private ArrayList<Track> eventTracks = new ArrayList<>();

    public Event() {
    }

    @Exclude
    public String getEventId() {
        return eventId;
    }

    @Exclude
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @PropertyName("primary_color")
    public String getPrimaryColor() {
        return primaryColor;
    }

    @PropertyName("primary_color")
    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    @PropertyName("accent_color")
    public String getAccentColor() {
        return accentColor;
    }

    @PropertyName("accent_color")
    public void setAccentColor(String accentColor) {
        this.accentColor = accentColor;
    }

    public List<FeaturesObject> getFeatures() {
        return features;
    }

    public void setFeatures(List<FeaturesObject> features) {
        this.features = features;
    }

    /** The start of each day of the event, in milliseconds, in order. */
    @PropertyName("timestamps")
    public List<Long> getTimestampList() {
        return timestampList;
    }

    @PropertyName("timestamps")
    public void setTimestampList(List<Long> timestampList) {
        this.timestampList = timestampList;
    }

    @PropertyName("event_start_timestamp")
    public Long getEventStartTimestamp() {
        return eventStartTimestamp;
    }

    @PropertyName("event_start_timestamp")
    public void setEventStartTimestamp(Long eventStartTimestamp) {
        this.eventStartTimestamp = eventStartTimestamp;
    }

    @PropertyName("event_end_timestamp")
    public Long getEventEndTimestamp() {
        return eventEndTimestamp;
    }

    @PropertyName("event_end_timestamp")
    public void setEventEndTimestamp(Long eventEndTimestamp) {
        this.eventEndTimestamp = eventEndTimestamp;
    }

    @PropertyName("is_party_feature_enabled")
    public Boolean getEventIsPartyFeatureEnabled() {
        return eventIsPartyFeatureEnabled;
    }

    @PropertyName("is_party_feature_enabled")
    public void setEventIsPartyFeatureEnabled(Boolean eventIsPartyFeatureEnabled) {
        this.eventIsPartyFeatureEnabled = eventIsPartyFeatureEnabled;
    }

    @Exclude
    public ArrayList<Keyword> getEventKeywords() {
        return eventKeywords;
    }

    @Exclude
    public void setEventKeywords(ArrayList<Keyword> eventKeywords) {
        this.eventKeywords = eventKeywords;
    }

    @Exclude
    public void setEventTracks(ArrayList<Track> eventTracks) {
        this.eventTracks = eventTracks;
    }

    /**
     * Prints only id and name, e.g. Event{e1, Summit}.
     */
    @Override
    public String toString() {
        return "Event{" + eventId + ", " + name + "}";
    }
}
