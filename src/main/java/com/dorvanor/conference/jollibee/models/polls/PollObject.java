/*
 * Holds one poll read from a database snapshot: its key, its question, whether its answers may be
 * changed, and its answers in the order the snapshot gives them. The answered flag and the total
 * vote count start as false and 0 and are set by the caller, like each answer's own count and
 * chosen flag.
 */
package com.dorvanor.conference.jollibee.models.polls;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * A poll, event-polls/<event>/<key> = {question, is_answer_editable, answers: {<answer key>:
 * text}}. A participant's vote is event-participant-poll-answers/<event>/<uid>/<key>/<answer
 * key> = true; the counts and the answered state are filled in from those votes.
 */
public class PollObject {

    private String pollObjectKey;
    private String pollObjectQuestion;
    private Boolean answerEditable;
    /**
     * These start as false and 0 and change only through their setters, since the constructor
     * reads neither from the snapshot.
     */
    private Boolean pollAnswered = false;
    private Long pollTotalAnswers = 0L;
    private List<PollAnswers> pollAnswersList = new ArrayList<>();

    public PollObject(DataSnapshot dataSnapshot) {
        pollObjectKey = dataSnapshot.getKey();
        pollObjectQuestion = dataSnapshot.child("question").getValue(String.class);
        // A missing or null is_answer_editable gives false, so this Boolean is never null after
        // construction.
        answerEditable = Boolean.TRUE.equals(dataSnapshot.child("is_answer_editable").getValue(Boolean.class));
        // Each child of answers becomes one answer whose key is the child's key and whose text is
        // its value; a poll without answers gets an empty list.
        for (DataSnapshot answer : dataSnapshot.child("answers").getChildren()) {
            pollAnswersList.add(new PollAnswers(answer.getKey(), answer.getValue(String.class)));
        }
    }

    public String getPollObjectKey() {
        return pollObjectKey;
    }

    public String getPollObjectQuestion() {
        return pollObjectQuestion;
    }

    public Boolean getAnswerEditable() {
        return answerEditable;
    }

    public Boolean getPollAnswered() {
        return pollAnswered;
    }

    public void setPollAnswered(Boolean pollAnswered) {
        this.pollAnswered = pollAnswered;
    }

    public Long getPollTotalAnswers() {
        return pollTotalAnswers;
    }

    public void setPollTotalAnswers(Long pollTotalAnswers) {
        this.pollTotalAnswers = pollTotalAnswers;
    }

    /**
     * The poll's own list is returned, so setting counts or chosen flags on its answers changes
     * this poll.
     */
    public List<PollAnswers> getPollAnswersList() {
        return pollAnswersList;
    }
}
