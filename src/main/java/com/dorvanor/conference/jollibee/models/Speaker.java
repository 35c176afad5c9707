/*
 * Holds one speaker of an event, keyed by their user id, together with the set of session ids they
 * speak at. It is read from a snapshot, and the speaker's User is attached afterwards with
 * setSpeakerUserObject. It is Parcelable so it can travel inside a Session's speaker list. Every
 * value in the session map is true, so the parcel stores only the keys.
 */
package com.dorvanor.conference.jollibee.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A speaker of an event, event-speakers/<event>/<uid> = {sessions: {<sessionId>: true}}. The key
 * is the speaker's user id; the user's details are read from users/<uid> and set here.
 */
public class Speaker implements Parcelable {

    private String speakerKey;
    private Map<String, Boolean> sessionIdList = new HashMap<>();
    private User speakerUserObject;

    public Speaker(DataSnapshot dataSnapshot) {
        speakerKey = dataSnapshot.getKey();
        // Only the keys of the sessions children are used and each one is stored as true whatever
        // its stored value; a node without sessions gives an empty map.
        for (DataSnapshot session : dataSnapshot.child("sessions").getChildren()) {
            sessionIdList.put(session.getKey(), true);
        }
    }

    public String getSpeakerKey() {
        return speakerKey;
    }

    /** The ids of the speaker's sessions, each mapped to true. */
    public Map<String, Boolean> getSessionIdList() {
        return sessionIdList;
    }

    public User getSpeakerUserObject() {
        return speakerUserObject;
    }

    public void setSpeakerUserObject(User speakerUserObject) {
        this.speakerUserObject = speakerUserObject;
    }

    @Override
    public String toString() {
        return "Speaker{" + speakerKey + ", " + speakerUserObject + "}";
    }

    protected Speaker(Parcel in) {
        speakerKey = in.readString();
        // The map is rebuilt from the list of keys, with each value set to true, matching how the
        // snapshot constructor fills it.
        for (String sessionId : in.createStringArrayList()) {
            sessionIdList.put(sessionId, true);
        }
        speakerUserObject = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(speakerKey);
        // The keys are copied into a list in HashMap order, which does not matter because the
        // reader puts them back into a map.
        dest.writeStringList(new ArrayList<>(sessionIdList.keySet()));
        dest.writeParcelable(speakerUserObject, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Speaker> CREATOR = new Creator<Speaker>() {
        @Override
        public Speaker createFromParcel(Parcel in) {
            return new Speaker(in);
        }

        @Override
        public Speaker[] newArray(int size) {
            return new Speaker[size];
        }
    };
}
