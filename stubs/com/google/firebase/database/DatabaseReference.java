// Stand-in for the Firebase Realtime Database client: a location in the tree, and writes to it.
package com.google.firebase.database;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path, null, null, null, 0, 0);
    }

    /** The child at a slash-separated relative path. */
    public DatabaseReference child(String child) {
        return new DatabaseReference(FirebaseDatabase.join(path, child));
    }

    /** A new child whose key sorts after every earlier one. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.getInstance().pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void removeValue() {
        FirebaseDatabase.getInstance().write(this, Collections.singletonMap("", null), null);
    }

    public void setValue(Object value) {
        FirebaseDatabase.getInstance().write(this, Collections.singletonMap("", value), null);
    }

    /** Writes each value at its path relative to here; a null value deletes. */
    public void updateChildren(Map<String, Object> update) {
        FirebaseDatabase.getInstance().write(this, update, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        FirebaseDatabase.getInstance().write(this, update, listener);
    }

    public void runTransaction(Transaction.Handler handler) {
        FirebaseDatabase.getInstance().transact(this, handler);
    }
}
