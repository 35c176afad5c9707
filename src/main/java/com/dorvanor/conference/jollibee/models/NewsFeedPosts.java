/*
 * Models one news feed post: it is read from a database snapshot for the feed, or built through
 * setters and sent as a map for a new post, and it is passed between components as a Parcelable.
 * toMapPost writes only the author, the content and the creation time, so the like count and the
 * flagged state are only ever read here. The liked flag, the author User, the image Uri and the
 * orientation are set by the caller and travel only through the parcel.
 */
package com.dorvanor.conference.jollibee.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * A news feed post, event-posts/<event>/<key> = {author_key, content, created_at_timestamp,
 * total_likes, is_flagged}. Its photo, if any, is <key>.jpg in the event's posts folder. Liked,
 * author, photo Uri and orientation are the app's.
 */
public class NewsFeedPosts implements Parcelable {

    private String newsFeedKey;
    private String authorKey;
    private String content;
    private Long timestamp;
    /**
     * A primitive, so it is 0 rather than null when no like count has been read.
     */
    private long totalLikes;
    /**
     * Both flags start false so that a post built with the no-argument constructor never holds
     * null in them.
     */
    private Boolean flagged = false;
    private Boolean liked = false;
    private User authorUser;
    private Uri imageUri;
    private int orientation;

    public NewsFeedPosts() {
    }

    public NewsFeedPosts(DataSnapshot dataSnapshot) {
        newsFeedKey = dataSnapshot.getKey();
        authorKey = dataSnapshot.child("author_key").getValue(String.class);
        content = dataSnapshot.child("content").getValue(String.class);
        timestamp = dataSnapshot.child("created_at_timestamp").getValue(Long.class);
        Long likes = dataSnapshot.child("total_likes").getValue(Long.class);
        // A missing total_likes becomes 0, because the primitive field cannot hold null.
        totalLikes = likes != null ? likes : 0;
        // Boolean.TRUE.equals turns a missing or null is_flagged into false, and only a stored
        // true gives true.
        flagged = Boolean.TRUE.equals(dataSnapshot.child("is_flagged").getValue(Boolean.class));
    }

    /** A new post; the database stamps its time. */
    public Map<String, Object> toMapPost() {
        Map<String, Object> map = new HashMap<>();
        map.put("author_key", authorKey);
        map.put("content", content);
        // The database fills in its own time in milliseconds, so timestamp stays null on this
        // object until the post is read back from a snapshot.
        map.put("created_at_timestamp", ServerValue.TIMESTAMP);
        return map;
    }

    public String getNewsFeedKey() {
        return newsFeedKey;
    }

    public String getAuthorKey() {
        return authorKey;
    }

    public void setAuthorKey(String authorKey) {
        this.authorKey = authorKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** created_at_timestamp, in milliseconds. */
    public Long getTimestamp() {
        return timestamp;
    }

    public long getTotalLikes() {
        return totalLikes;
    }

    public Boolean getFlagged() {
        return flagged;
    }

    public Boolean getLiked() {
        return liked;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public User getAuthorUser() {
        return authorUser;
    }

    public void setAuthorUser(User authorUser) {
        this.authorUser = authorUser;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    /** Degrees to turn the photo by. */
    public int getOrientation() {
        return orientation;
    }

    protected NewsFeedPosts(Parcel in) {
        newsFeedKey = in.readString();
        authorKey = in.readString();
        content = in.readString();
        // readValue pairs with writeValue to keep a null timestamp null across the parcel.
        timestamp = (Long) in.readValue(Long.class.getClassLoader());
        totalLikes = in.readLong();
        // The Boolean flags are rebuilt from single bytes, so a flag that was null when written
        // comes back as false.
        flagged = in.readByte() != 0;
        liked = in.readByte() != 0;
        authorUser = in.readParcelable(User.class.getClassLoader());
        imageUri = in.readParcelable(Uri.class.getClassLoader());
        orientation = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(newsFeedKey);
        dest.writeString(authorKey);
        dest.writeString(content);
        dest.writeValue(timestamp);
        dest.writeLong(totalLikes);
        // Boolean.TRUE.equals avoids unboxing a null flag and writes null as 0.
        dest.writeByte((byte) (Boolean.TRUE.equals(flagged) ? 1 : 0));
        dest.writeByte((byte) (Boolean.TRUE.equals(liked) ? 1 : 0));
        dest.writeParcelable(authorUser, flags);
        dest.writeParcelable(imageUri, flags);
        dest.writeInt(orientation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NewsFeedPosts> CREATOR = new Creator<NewsFeedPosts>() {
        @Override
        public NewsFeedPosts createFromParcel(Parcel in) {
            return new NewsFeedPosts(in);
        }

        @Override
        public NewsFeedPosts[] newArray(int size) {
            return new NewsFeedPosts[size];
        }
    };
}
