// Stand-in for the Firebase Realtime Database client: an immutable copy of a location's value.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    public final DatabaseReference a;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        a = ref;
        this.value = value;
    }

    public boolean a() {
        return value != null;
    }

    public <T> T a(Class<T> type) {
        return FirebaseDatabase.fromTree(value, type);
    }

    /** The children, in the order of the query that made this snapshot (by key otherwise). */
    public Iterable<DataSnapshot> c() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(a.a((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }
}
