/*
 * Holds one participant's leaderboard standing, built either by summing that participant's point
 * records or from their participant node, which carries a stored total and a win time. In the
 * snapshot constructor the winner flag follows only from whether a win time is present, and
 * filterLeaderboardList splits a list on that flag into winners and the rest. Entries are
 * Parcelable, so the field order in writeToParcel and in the Parcel constructor must stay the
 * same.
 */
package com.dorvanor.conference.jollibee.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * A participant on the leaderboard: the total of their points and, once they have won, the time
 * of the win (event-participants/<event>/<uid> = {total_points, won_at_timestamp}).
 */
public class LeaderboardEntryObject implements Parcelable {

    private String eventuserKey;
    private User eventUser;
    private Long totalEventUserPoints;
    /**
     * Only the snapshot constructor and setAlreadyAWinner set this; the list constructor leaves it
     * false, and setting it does not change wonAtTimestamp, nor the other way round.
     */
    private boolean alreadyAWinner;
    private Long wonAtTimestamp;

    /** The total of one participant's point records. */
    public LeaderboardEntryObject(List<EventParticipantPoints> eventParticipantPoints) {
        // Null values are skipped, so the records 5, null and 3 give a total of 8; an empty list
        // gives 0 and leaves the key null.
        long total = 0;
        for (EventParticipantPoints points : eventParticipantPoints) {
            if (points.getValue() != null) {
                total += points.getValue();
            }
            // The key is overwritten on each pass, so if the records carry different user keys the
            // last record's key is kept.
            eventuserKey = points.getUserKey();
        }
        totalEventUserPoints = total;
    }

    /** A participant node of event-participants/<event>. */
    public LeaderboardEntryObject(DataSnapshot dataSnapshot) {
        eventuserKey = dataSnapshot.getKey();
        // A node without total_points gives a null total, not 0, so callers that unbox it must
        // check for null.
        totalEventUserPoints = dataSnapshot.child("total_points").getValue(Long.class);
        wonAtTimestamp = dataSnapshot.child("won_at_timestamp").getValue(Long.class);
        // Any won_at_timestamp value, even 0, marks the entry as a winner; only a missing value
        // leaves it false.
        alreadyAWinner = wonAtTimestamp != null;
    }

    /** The entries that have won (winners true) or that have not (winners false). */
    public static ArrayList<LeaderboardEntryObject> filterLeaderboardList(List<LeaderboardEntryObject> entries, boolean winners) {
        ArrayList<LeaderboardEntryObject> filtered = new ArrayList<>();
        for (LeaderboardEntryObject entry : entries) {
            // Null entries are dropped, and each non-null entry is kept by exactly one of the two
            // flag values, so calling this once with true and once with false splits the list with
            // no overlap.
            if (entry != null && entry.alreadyAWinner == winners) {
                filtered.add(entry);
            }
        }
        return filtered;
    }

    public String getEventuserKey() {
        return eventuserKey;
    }

    public void setEventuserKey(String eventuserKey) {
        this.eventuserKey = eventuserKey;
    }

    public User getEventUser() {
        return eventUser;
    }

    public void setEventUser(User eventUser) {
        this.eventUser = eventUser;
    }

    public Long getTotalEventUserPoints() {
        return totalEventUserPoints;
    }

    public void setAlreadyAWinner(boolean alreadyAWinner) {
        this.alreadyAWinner = alreadyAWinner;
    }

    public Long getWonAtTimestamp() {
        return wonAtTimestamp;
    }

    public void setWonAtTimestamp(Long wonAtTimestamp) {
        this.wonAtTimestamp = wonAtTimestamp;
    }

    protected LeaderboardEntryObject(Parcel in) {
        eventuserKey = in.readString();
        eventUser = in.readParcelable(User.class.getClassLoader());
        // readValue and writeValue are used for the Long fields so that a null total or win time
        // survives the parcel as null instead of failing to unbox.
        totalEventUserPoints = (Long) in.readValue(Long.class.getClassLoader());
        alreadyAWinner = in.readByte() != 0;
        wonAtTimestamp = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventuserKey);
        dest.writeParcelable(eventUser, flags);
        dest.writeValue(totalEventUserPoints);
        // The boolean is stored as one byte, 1 or 0, and the Parcel constructor reads it back as
        // true for any non-zero byte.
        dest.writeByte((byte) (alreadyAWinner ? 1 : 0));
        dest.writeValue(wonAtTimestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LeaderboardEntryObject> CREATOR = new Creator<LeaderboardEntryObject>() {
        @Override
        public LeaderboardEntryObject createFromParcel(Parcel in) {
            return new LeaderboardEntryObject(in);
        }

        @Override
        public LeaderboardEntryObject[] newArray(int size) {
            return new LeaderboardEntryObject[size];
        }
    };
}
