/*
 * Carries one comment on a news feed post: it is read from a database snapshot for display, or
 * filled through setters and turned into a map for writing. The author's User is attached
 * separately and is neither read from nor written to the database.
 */
package com.dorvanor.conference.jollibee.models;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * A comment on a post, event-post-comments/<event>/<post key>/<key> = {author_key, comment,
 * created_at_timestamp}. The author's user is the app's.
 */
public class NewsFeedComments {

    private String commentKey;
    private String commentAuthorKey;
    private String comment;
    private Long commentTimestamp;
    private User commentAuthorUser;

    /**
     * Leaves every field null; set the author key and the comment before calling toMapComment, or
     * they go into the map as null.
     */
    public NewsFeedComments() {
    }

    public NewsFeedComments(DataSnapshot dataSnapshot) {
        // The comment's key is the snapshot's own key, and any child missing from the node leaves
        // its field null.
        commentKey = dataSnapshot.getKey();
        commentAuthorKey = dataSnapshot.child("author_key").getValue(String.class);
        comment = dataSnapshot.child("comment").getValue(String.class);
        commentTimestamp = dataSnapshot.child("created_at_timestamp").getValue(Long.class);
    }

    /** A new comment; the database stamps its time. */
    public Map<String, Object> toMapComment() {
        Map<String, Object> map = new HashMap<>();
        map.put("author_key", commentAuthorKey);
        map.put("comment", comment);
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own time in
        // milliseconds, so the device clock is not used; commentTimestamp stays null on this
        // object until the comment is read back.
        map.put("created_at_timestamp", ServerValue.TIMESTAMP);
        return map;
    }

    public String getCommentKey() {
        return commentKey;
    }

    public String getCommentAuthorKey() {
        return commentAuthorKey;
    }

    public void setCommentAuthorKey(String commentAuthorKey) {
        this.commentAuthorKey = commentAuthorKey;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Long getCommentTimestamp() {
        return commentTimestamp;
    }

    public User getCommentAuthorUser() {
        return commentAuthorUser;
    }

    public void setCommentAuthorUser(User commentAuthorUser) {
        this.commentAuthorUser = commentAuthorUser;
    }
}
