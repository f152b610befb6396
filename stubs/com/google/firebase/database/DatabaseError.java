// Stand-in for the Firebase Realtime Database client: a failed operation, its message in b.
package com.google.firebase.database;

public class DatabaseError {
    public final String b;

    DatabaseError(String message) {
        b = message;
    }
}
