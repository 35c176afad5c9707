/*
 * A Firebase bean for one FAQ entry. The no-argument constructor and getter/setter pairs let the
 * database fill question and answer, and either one stays null when its child is missing.
 */
package com.dorvanor.conference.jollibee.models;

/**
 * A question and its answer, event-faqs/<event>/<key> = {question, answer}.
 */
public class Faq {

    private String question;
    private String answer;

    public Faq() {
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
