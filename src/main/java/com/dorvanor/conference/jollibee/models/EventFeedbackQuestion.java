/*
 * A feedback question is built straight from its DataSnapshot, since there is no no-argument
 * constructor for the database mapper to use. The participant's answer is added with setAnswer,
 * and toFeedbackResultsMap packs the question and answer for writing.
 */
package com.dorvanor.conference.jollibee.models;

import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;
import java.util.Map;

/**
 * A question of an event's evaluation form, event-feedback-questions/<event>/<id> = {question,
 * type, created_at_timestamp}; the answer is the participant's.
 */
public class EventFeedbackQuestion {

    private String feedbackQuestionId;
    private String question;
    private String type;
    private String answer;

    /**
     * The snapshot key becomes the id. A missing question or type child gives null, and answer
     * stays null until setAnswer is called.
     */
    public EventFeedbackQuestion(DataSnapshot dataSnapshot) {
        feedbackQuestionId = dataSnapshot.getKey();
        question = dataSnapshot.child("question").getValue(String.class);
        type = dataSnapshot.child("type").getValue(String.class);
    }

    public String getFeedbackQuestionId() {
        return feedbackQuestionId;
    }

    public String getQuestion() {
        return question;
    }

    public String getType() {
        return type;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /** The response stored under event-participant-feedback-responses/<event>/<uid>/<id>. */
    public Map<String, Object> toFeedbackResultsMap() {
        // Stores the question text next to the answer, e.g. {question: "Rate the venue", answer:
        // "5"}. Id and type are left out, and a null answer is kept as null.
        Map<String, Object> map = new HashMap<>();
        map.put("question", question);
        map.put("answer", answer);
        return map;
    }

    @Override
    public String toString() {
        return "EventFeedbackQuestion{" + feedbackQuestionId + ", " + question + ", " + answer + "}";
    }
}
