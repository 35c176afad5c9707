/*
 * Pairs a keyword's id and name with a checked flag, and travels between screens as a Parcelable.
 * There is no no-argument constructor, so the database cannot map it directly; it is built with
 * the two-argument constructor instead. checked starts as false until setChecked is called.
 */
package com.dorvanor.conference.jollibee.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A topic of an event, stored as event-keywords/<event>/<keywordId> = name. checked marks the
 * topics a user has chosen (event-user-keywords/<event>/<uid>/<keywordId>).
 */
public class Keyword implements Parcelable {

    private String keywordId;
    private String name;
    private boolean checked;

    public Keyword(String keywordId, String name) {
        this.keywordId = keywordId;
        this.name = name;
    }

    public String getKeywordId() {
        return keywordId;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Includes the flag, e.g. Keyword{k1, AI, checked=true}.
     */
    @Override
    public String toString() {
        return "Keyword{" + keywordId + ", " + name + ", checked=" + checked + "}";
    }

    /**
     * Reads in the same order that writeToParcel writes: id, name, then a byte where any nonzero
     * value means checked.
     */
    protected Keyword(Parcel in) {
        keywordId = in.readString();
        name = in.readString();
        checked = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(keywordId);
        dest.writeString(name);
        // The boolean is stored as one byte, 1 for checked and 0 otherwise, and the parcel
        // constructor turns it back.
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Keyword> CREATOR = new Creator<Keyword>() {
        @Override
        public Keyword createFromParcel(Parcel in) {
            return new Keyword(in);
        }

        @Override
        public Keyword[] newArray(int size) {
            return new Keyword[size];
        }
    };
}
