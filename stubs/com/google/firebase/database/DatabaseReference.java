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
    public DatabaseReference a(String child) {
        return new DatabaseReference(FirebaseDatabase.join(path, child));
    }

    /** A new child whose key sorts after every earlier one. */
    public DatabaseReference a() {
        return a(FirebaseDatabase.a().pushKey());
    }

    public String c() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void b() {
        FirebaseDatabase.a().write(this, Collections.singletonMap("", null), null);
    }

    public void a(Object value) {
        FirebaseDatabase.a().write(this, Collections.singletonMap("", value), null);
    }

    /** Writes each value at its path relative to here; a null value deletes. */
    public void a(Map<String, Object> update) {
        FirebaseDatabase.a().write(this, update, null);
    }

    public void a(Map<String, Object> update, CompletionListener listener) {
        FirebaseDatabase.a().write(this, update, listener);
    }

    public void a(Transaction.Handler handler) {
        FirebaseDatabase.a().transact(this, handler);
    }
}
