/*
 * Holds one answer of a poll together with its vote count and whether the user chose it. The key
 * and the text come from the constructor, while the count and the chosen flag start at 0 and false
 * and are set afterwards. It is Parcelable, with its fields written and read in the same order.
 */
package com.dorvanor.conference.jollibee.models.polls;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One answer of a poll: its key and text, how many participants chose it and whether the user
 * did.
 */
public class PollAnswers implements Parcelable {

    private String pollAnswerKey;
    private String pollAnswerValue;
    /**
     * Starts at 0 so that an answer with no counted votes still holds a number.
     */
    private Long pollTotalAnswers = 0L;
    private Boolean chosenAnswer = false;

    public PollAnswers(String pollAnswerKey, String pollAnswerValue) {
        this.pollAnswerKey = pollAnswerKey;
        this.pollAnswerValue = pollAnswerValue;
    }

    public String getPollAnswerKey() {
        return pollAnswerKey;
    }

    public String getPollAnswerValue() {
        return pollAnswerValue;
    }

    public Long getPollTotalAnswers() {
        return pollTotalAnswers;
    }

    public void setPollTotalAnswers(Long pollTotalAnswers) {
        this.pollTotalAnswers = pollTotalAnswers;
    }

    public Boolean getChosenAnswer() {
        return chosenAnswer;
    }

    public void setChosenAnswer(Boolean chosenAnswer) {
        this.chosenAnswer = chosenAnswer;
    }

    protected PollAnswers(Parcel in) {
        pollAnswerKey = in.readString();
        pollAnswerValue = in.readString();
        // readLong gives a primitive that is boxed into the Long field, matching the writeLong on
        // the other side.
        pollTotalAnswers = in.readLong();
        chosenAnswer = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pollAnswerKey);
        dest.writeString(pollAnswerValue);
        // The count and the flag are unboxed here, so neither may be null when the answer is
        // parcelled.
        dest.writeLong(pollTotalAnswers);
        dest.writeByte((byte) (chosenAnswer ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PollAnswers> CREATOR = new Creator<PollAnswers>() {
        @Override
        public PollAnswers createFromParcel(Parcel in) {
            return new PollAnswers(in);
        }

        @Override
        public PollAnswers[] newArray(int size) {
            return new PollAnswers[size];
        }
    };
}
