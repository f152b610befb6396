// Stand-in for the Firebase Realtime Database client: an ordered, filtered, limited view of a location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final List<String> path;
    private final String orderBy;      // child path to order by; null orders by key
    private final String start, end;   // inclusive bounds on the ordered value; null is open
    private final int first, last;     // limits; 0 is none

    Query(List<String> path, String orderBy, String start, String end, int first, int last) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.first = first;
        this.last = last;
    }

    public Query orderByChild(String child) {
        return new Query(path, child, start, end, first, last);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value, value, first, last);
    }

    public Query startAt(String value) {
        return new Query(path, orderBy, value, end, first, last);
    }

    public Query endAt(String value) {
        return new Query(path, orderBy, start, value, first, last);
    }

    public Query limitToFirst(int n) {
        return new Query(path, orderBy, start, end, n, last);
    }

    public Query limitToLast(int n) {
        return new Query(path, orderBy, start, end, first, n);
    }

    /** Answers now and after every later write at or under this location, until removeEventListener(listener). */
    public void addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, true);
    }

    /** Answers once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().stop(listener);
    }

    private Object sortValue(Map.Entry<String, Object> child) {
        if (orderBy == null) return child.getKey();
        Object v = child.getValue();
        for (String s : FirebaseDatabase.split(orderBy)) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(s) : null;
        }
        return v;
    }

    /** This query's answer from the value at its location: a copy, its children in query order. */
    @SuppressWarnings("unchecked")
    Object select(Object value) {
        if (!(value instanceof Map)) return value;
        List<Map.Entry<String, Object>> items = new ArrayList<>(((Map<String, Object>) value).entrySet());
        items.sort((x, y) -> {
            int c = orderBy == null ? 0 : FirebaseDatabase.compareValues(sortValue(x), sortValue(y));
            return c != 0 ? c : FirebaseDatabase.KEYS.compare(x.getKey(), y.getKey());
        });
        items.removeIf(x -> start != null && FirebaseDatabase.compareValues(sortValue(x), start) < 0
                || end != null && FirebaseDatabase.compareValues(sortValue(x), end) > 0);
        if (first > 0 && items.size() > first) items = items.subList(0, first);
        if (last > 0 && items.size() > last) items = items.subList(items.size() - last, items.size());
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> x : items) out.put(x.getKey(), FirebaseDatabase.copy(x.getValue()));
        return out.isEmpty() ? null : out;
    }
}
