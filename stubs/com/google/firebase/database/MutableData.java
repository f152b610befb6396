// Stand-in for the Firebase Realtime Database client: the value a transaction works on.
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T a(Class<T> type) {
        return FirebaseDatabase.fromTree(value, type);
    }

    public void a(Object newValue) {
        value = FirebaseDatabase.toTree(newValue, System.currentTimeMillis());
    }
}
