// Stand-in for the Firebase Realtime Database client: the value a transaction works on.
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return FirebaseDatabase.fromTree(value, type);
    }

    public void setValue(Object newValue) {
        value = FirebaseDatabase.toTree(newValue, System.currentTimeMillis());
    }
}
