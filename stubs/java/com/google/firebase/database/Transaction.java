/* Stand-in for Firebase Realtime Database's transactions (see Repo.transaction). */
package com.google.firebase.database;

public class Transaction {

    private Transaction() {
    }

    public interface Handler {

        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {

        /** The data to write. */
        final MutableData data;

        Result(MutableData data) {
            this.data = data;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }
}
