/*
 * Describes one session of an event's programme, mapped to and from the database through its
 * annotated getters and setters; the members marked @Exclude stay out of that mapping and are
 * filled by the app. arrangeSessionsByDayAndTime gives each session a day number from the Event's
 * day timestamps and sorts the list in place, so start timestamps must be set before it is called.
 * Sessions are Parcelable, and the field order must match between writeToParcel and the Parcel
 * constructor.
 */
package com.dorvanor.conference.jollibee.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A session of an event, event-sessions/<event>/<sessionId>. Its id, keyword names, speakers,
 * joined state and day number are filled in by the app.
 */
public class Session implements Parcelable {

    private String sessionId;
    private String name;
    private String location;
    private String trackId;
    private Long startTimestamp;
    private Long endTimestamp;
    private boolean openToAll;
    private boolean ratable;
    /**
     * These lists start empty, so a session built by the database mapper through the no-argument
     * constructor returns empty lists rather than null until they are replaced.
     */
    private ArrayList<String> keywords = new ArrayList<>();
    private ArrayList<Speaker> speakers = new ArrayList<>();
    private boolean joined;
    /**
     * An Integer so that null can mean the session has no day; only arrangeSessionsByDayAndTime
     * sets it outside the parcel.
     */
    private Integer dayNumber;

    public Session() {
    }

    /**
     * Gives each session the number of its day (1 for the event's first timestamp, 2 for the
     * second, ...; null when it starts before the first day or has no start), then sorts by day
     * and start time, sessions without a day last.
     */
    public static void arrangeSessionsByDayAndTime(List<Session> sessions, Event event) {
        for (Session session : sessions) {
            // The old value is cleared first, so a day left over from an earlier call does not
            // survive when the event or the start time is now missing.
            session.dayNumber = null;
            if (event != null && event.getTimestampList() != null && session.startTimestamp != null) {
                // The loop does not stop at the first match, so the last index whose timestamp is
                // not after the start wins; with day timestamps 1000, 2000 and 3000, a start of
                // 2500 matches i=0 and then i=1, giving day 2, while a start of 500 matches
                // nothing and keeps null.
                for (int i = 0; i < event.getTimestampList().size(); i++) {
                    if (session.startTimestamp >= event.getTimestampList().get(i)) {
                        session.dayNumber = i + 1;
                    }
                }
            }
        }
        // Collections.sort is stable, so sessions with the same day and the same start time keep
        // their order from the input list.
        Collections.sort(sessions, new Comparator<Session>() {
            @Override
            public int compare(Session a, Session b) {
                if (a.dayNumber == null || b.dayNumber == null) {
                    // Nulls sort after every numbered day, and two sessions without a day compare
                    // as equal.
                    return a.dayNumber == null ? (b.dayNumber == null ? 0 : 1) : -1;
                }
                if (!a.dayNumber.equals(b.dayNumber)) {
                    return a.dayNumber.compareTo(b.dayNumber);
                }
                // This line is reached only when both sessions have a day number, and a day number
                // is only set when the start timestamp is non-null, so neither start is unboxed
                // from null here.
                return Long.compare(a.startTimestamp, b.startTimestamp);
            }
        });
    }

    /**
     * The id is the session's key in the database rather than a child of the node, so it is kept
     * out of the mapping.
     */
    @Exclude
    public String getSessionId() {
        return sessionId;
    }

    @Exclude
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The annotation is placed on both the getter and the setter so that reading and writing use
     * the same snake_case key.
     */
    @PropertyName("track_id")
    public String getTrackId() {
        return trackId;
    }

    @PropertyName("track_id")
    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    @PropertyName("start_timestamp")
    public Long getStartTimestamp() {
        return startTimestamp;
    }

    @PropertyName("start_timestamp")
    public void setStartTimestamp(Long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    @PropertyName("end_timestamp")
    public Long getEndTimestamp() {
        return endTimestamp;
    }

    @PropertyName("end_timestamp")
    public void setEndTimestamp(Long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    @PropertyName("is_open_to_all")
    public boolean isOpenToAll() {
        return openToAll;
    }

    @PropertyName("is_open_to_all")
    public void setOpenToAll(boolean openToAll) {
        this.openToAll = openToAll;
    }

    @PropertyName("is_ratable")
    public boolean isRatable() {
        return ratable;
    }

    @PropertyName("is_ratable")
    public void setRatable(boolean ratable) {
        this.ratable = ratable;
    }

    /** Names of the session's keywords. */
    @Exclude
    public ArrayList<String> getKeywords() {
        return keywords;
    }

    @Exclude
    public void setKeywords(ArrayList<String> keywords) {
        this.keywords = keywords;
    }

    @Exclude
    public ArrayList<Speaker> getSpeakers() {
        return speakers;
    }

    @Exclude
    public void setSpeakers(ArrayList<Speaker> speakers) {
        this.speakers = speakers;
    }

    @Exclude
    public boolean isJoined() {
        return joined;
    }

    @Exclude
    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    @Exclude
    public Integer getDayNumber() {
        return dayNumber;
    }

    @Override
    public String toString() {
        return "Session{" + sessionId + ", " + name + ", day=" + dayNumber + ", joined=" + joined + "}";
    }

    protected Session(Parcel in) {
        sessionId = in.readString();
        name = in.readString();
        location = in.readString();
        trackId = in.readString();
        startTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        endTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        openToAll = in.readByte() != 0;
        ratable = in.readByte() != 0;
        // createStringArrayList and createTypedArrayList build new lists that mirror
        // writeStringList and writeTypedList, and each must stay in the same position as its
        // write.
        keywords = in.createStringArrayList();
        speakers = in.createTypedArrayList(Speaker.CREATOR);
        joined = in.readByte() != 0;
        // readValue keeps a null day number null, which the comparator then sorts last.
        dayNumber = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(name);
        dest.writeString(location);
        dest.writeString(trackId);
        dest.writeValue(startTimestamp);
        dest.writeValue(endTimestamp);
        dest.writeByte((byte) (openToAll ? 1 : 0));
        dest.writeByte((byte) (ratable ? 1 : 0));
        dest.writeStringList(keywords);
        dest.writeTypedList(speakers);
        dest.writeByte((byte) (joined ? 1 : 0));
        dest.writeValue(dayNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };
}
