// Stand-in for the Firebase Realtime Database client: transactions on one location.
package com.google.firebase.database;

public class Transaction {
    public interface Handler {
        Result doTransaction(MutableData data);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot);
    }

    public static class Result {
        final MutableData data;

        Result(MutableData data) {
            this.data = data;
        }
    }

    /** The success result: commit the data's value. */
    public static Result success(MutableData data) {
        return new Result(data);
    }
}
