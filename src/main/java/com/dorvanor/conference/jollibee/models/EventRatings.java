/*
 * Holds a rating and a review. toMapRating turns them into a database write, and Parcelable
 * carries them between screens.
 */
package com.dorvanor.conference.jollibee.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * A participant's review of a speaker, session or exhibitor,
 * event-<speaker|session|exhibitor>-ratings/<event>/<item>/<uid> = {rating, review,
 * created_at_timestamp}.
 */
public class EventRatings implements Parcelable {

    /**
     * rating is a Long object, so it can be null when unset; both the map and the parcel carry
     * that null through.
     */
    private Long rating;
    private String review;

    public EventRatings() {
    }

    public Long getRating() {
        return rating;
    }

    public void setRating(Long rating) {
        this.rating = rating;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public Map<String, Object> toMapRating() {
        Map<String, Object> map = new HashMap<>();
        map.put("rating", rating);
        map.put("review", review);
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own time on
        // write, so the stored time does not depend on the device clock. The map is rebuilt on
        // each call, so saving a review again also refreshes its time.
        map.put("created_at_timestamp", ServerValue.TIMESTAMP);
        return map;
    }

    protected EventRatings(Parcel in) {
        // readValue pairs with writeValue, which tags the type and allows null. Reads must follow
        // the write order: rating, then review.
        rating = (Long) in.readValue(Long.class.getClassLoader());
        review = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(rating);
        dest.writeString(review);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventRatings> CREATOR = new Creator<EventRatings>() {
        @Override
        public EventRatings createFromParcel(Parcel in) {
            return new EventRatings(in);
        }

        @Override
        public EventRatings[] newArray(int size) {
            return new EventRatings[size];
        }
    };
}
