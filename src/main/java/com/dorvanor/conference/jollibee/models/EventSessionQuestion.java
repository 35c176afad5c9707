/*
 * A Firebase bean for a live Q&A question. question, asked_by, created_at_timestamp and
 * total_likes map both ways through annotated accessors. questionId, liked and author are
 * @Exclude, so they exist only in memory and must be set again after each read.
 */
package com.dorvanor.conference.jollibee.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

/**
 * A question asked in a session's live Q&A, event-session-questions/<event>/<session>/<id> =
 * {question, asked_by, created_at_timestamp, total_likes}. Id, liked state and author are the
 * app's.
 */
public class EventSessionQuestion {

    private String questionId;
    private String question;
    private String askedBy;
    /**
     * Stays null until it is read or set; writing the object with a null timestamp stores no value
     * for it.
     */
    private Long createdAtTimestamp;
    /**
     * Starts at 0, so a question without total_likes shows zero likes instead of null.
     */
    private Integer totalLikes = 0;
    /**
     * Never stored in the question node, so it starts as false on every read until setLiked is
     * called.
     */
    private boolean liked;
    /**
     * Excluded like liked, so only the asked_by string is kept in the database, never the author
     * object.
     */
    private User author;

    public EventSessionQuestion() {
    }

    @Exclude
    public String getQuestionId() {
        return questionId;
    }

    @Exclude
    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    @PropertyName("asked_by")
    public String getAskedBy() {
        return askedBy;
    }

    @PropertyName("asked_by")
    public void setAskedBy(String askedBy) {
        this.askedBy = askedBy;
    }

    @PropertyName("created_at_timestamp")
    public Long getCreatedAtTimestamp() {
        return createdAtTimestamp;
    }

    @PropertyName("created_at_timestamp")
    public void setCreatedAtTimestamp(Long createdAtTimestamp) {
        this.createdAtTimestamp = createdAtTimestamp;
    }

    @PropertyName("total_likes")
    public Integer getTotalLikes() {
        return totalLikes;
    }

    @PropertyName("total_likes")
    public void setTotalLikes(Integer totalLikes) {
        this.totalLikes = totalLikes;
    }

    @Exclude
    public boolean isLiked() {
        return liked;
    }

    @Exclude
    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    @Exclude
    public User getAuthor() {
        return author;
    }

    @Exclude
    public void setAuthor(User author) {
        this.author = author;
    }
}
