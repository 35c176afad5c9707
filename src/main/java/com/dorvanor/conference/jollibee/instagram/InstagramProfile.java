/*
 * Holds the access token and the signed-in user, and carries both between screens as a Parcelable.
 * Gson fills the fields from a JSON object with matching names, so it needs no setters. The parcel
 * layout is the token, then a presence byte, then the user's id and username only when the byte is
 * 1. The parcel constructor must read in exactly the order that writeToParcel writes.
 */
package com.dorvanor.conference.jollibee.instagram;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Instagram's access token answer {access_token, user: {id, username}}, read with Gson and handed
 * back from the Instagram login screen.
 */
public class InstagramProfile implements Parcelable {

    /**
     * Gson maps the JSON name access_token here; user needs no annotation because its JSON name
     * matches the field.
     */
    @SerializedName("access_token")
    private String accessToken;
    private User user;

    public String getAccessToken() {
        return accessToken;
    }

    public User getUser() {
        return user;
    }

    public static class User {

        private String id;
        private String username;

        public String getUsername() {
            return username;
        }
    }

    /**
     * A zero flag byte leaves user null, which finishWith in the sign-in screen treats as a failed
     * link.
     */
    protected InstagramProfile(Parcel in) {
        accessToken = in.readString();
        if (in.readByte() != 0) {
            user = new User();
            user.id = in.readString();
            user.username = in.readString();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        // Without this flag, a null user could not be told apart from one with null strings, and
        // the reader would lose its place in the parcel.
        dest.writeByte((byte) (user != null ? 1 : 0));
        if (user != null) {
            dest.writeString(user.id);
            dest.writeString(user.username);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InstagramProfile> CREATOR = new Creator<InstagramProfile>() {
        @Override
        public InstagramProfile createFromParcel(Parcel in) {
            return new InstagramProfile(in);
        }

        @Override
        public InstagramProfile[] newArray(int size) {
            return new InstagramProfile[size];
        }
    };
}
