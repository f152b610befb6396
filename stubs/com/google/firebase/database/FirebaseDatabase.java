// Stand-in for the Firebase Realtime Database client and server: one in-memory tree, seeded from JSON.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {
    /** System property naming a JSON file the tree starts from. */
    static final String SEED_PROPERTY = "vmv.database.seed";
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    /** Keys that are 32-bit integers come first, in numeric order; then the rest as strings. */
    static final Comparator<String> KEYS = (x, y) -> {
        Long i = intKey(x), j = intKey(y);
        if (i != null && j != null) return i.compareTo(j);
        if (i != null || j != null) return i != null ? -1 : 1;
        return x.compareTo(y);
    };

    private Object root;
    private final List<Map.Entry<Query, ValueEventListener>> listeners = new CopyOnWriteArrayList<>();
    private long lastPushTime;
    private long pushCount;

    private FirebaseDatabase(Object root) {
        this.root = root;
    }

    /**
     * Keeps one in-memory tree per process, empty unless the seed file fills it; unlike the real
     * client, it never syncs with a Firebase server.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            String seed = System.getProperty(SEED_PROPERTY);
            Object tree = null;
            if (seed != null) {
                try (JsonParser p = new JsonFactory().createParser(new File(seed))) {
                    p.nextToken();
                    tree = toTree(readJson(p), System.currentTimeMillis());
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read database seed " + seed, e);
                }
            }
            instance = new FirebaseDatabase(tree);
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<>());
    }

    synchronized String pushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        // The last 12 characters come from a counter that starts at zero, where real push IDs use
        // random characters.
        return encode(lastPushTime, 8) + encode(pushCount++, 12);
    }

    private static String encode(long n, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--, n >>>= 6) chars[i] = PUSH_CHARS.charAt((int) (n & 63));
        return new String(chars);
    }

    private synchronized Object get(List<String> path) {
        if (isInfo(path)) {
            // Only .info/serverTimeOffset has a value here, always 0; other .info paths such as
            // .info/connected give null, while the real client reports true or false there.
            return path.equals(Arrays.asList(".info", "serverTimeOffset")) ? (Object) 0L : null;
        }
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    /** Puts value at path[i..] under node; returns the node's new value, null when left empty. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>(KEYS);
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    synchronized void write(DatabaseReference ref, Map<String, ?> update,
                            DatabaseReference.CompletionListener listener) {
        long now = System.currentTimeMillis();
        List<List<String>> written = new ArrayList<>();
        for (Map.Entry<String, ?> e : update.entrySet()) {
            List<String> path = join(ref.path, e.getKey());
            root = put(root, path, 0, toTree(e.getValue(), now));
            written.add(path);
        }
        for (Map.Entry<Query, ValueEventListener> r : listeners) {
            for (List<String> path : written) {
                if (related(path, r.getKey().path) && !isInfo(r.getKey().path)) {
                    answer(r, true);
                    break;
                }
            }
        }
        // The error is always null because every write is applied here; the real client can fail a
        // write, for example when it is denied permission.
        if (listener != null) post(() -> listener.onComplete(null, ref));
    }

    synchronized void transact(DatabaseReference ref, Transaction.Handler handler) {
        // The handler runs once and its result is always committed; the real client may run
        // doTransaction again when the server value differs.
        Transaction.Result result = handler.doTransaction(new MutableData(copy(get(ref.path))));
        write(ref, Collections.singletonMap("", result.data.value), null);
        DataSnapshot snapshot = new DataSnapshot(ref, copy(get(ref.path)));
        post(() -> handler.onComplete(null, true, snapshot));
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean keep) {
        Map.Entry<Query, ValueEventListener> r = new AbstractMap.SimpleImmutableEntry<>(query, listener);
        if (keep) listeners.add(r);
        answer(r, keep);
    }

    void stop(ValueEventListener listener) {
        listeners.removeIf(r -> r.getValue() == listener);
    }

    /**
     * onCancelled is never called here; the real client calls it when a listen is refused.
     */
    private void answer(Map.Entry<Query, ValueEventListener> r, boolean kept) {
        Query query = r.getKey();
        DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(query.path), query.select(get(query.path)));
        post(() -> {
            if (!kept || listeners.contains(r)) r.getValue().onDataChange(snapshot);
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The .info locations hold the client's own facts, which no write changes. */
    private static boolean isInfo(List<String> path) {
        return !path.isEmpty() && path.get(0).equals(".info");
    }

    private static boolean related(List<String> x, List<String> y) {
        int n = Math.min(x.size(), y.size());
        return x.subList(0, n).equals(y.subList(0, n));
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static List<String> join(List<String> base, String relative) {
        List<String> out = new ArrayList<>(base);
        out.addAll(split(relative));
        return out;
    }

    private static Long intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
    }

    /** Firebase's order of values: null, false, true, numbers, strings, maps. */
    static int compareValues(Object x, Object y) {
        int c = Integer.compare(rank(x), rank(y));
        if (c != 0) return c;
        if (x instanceof Number) return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        if (x instanceof String) return ((String) x).compareTo((String) y);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> out = new TreeMap<>(KEYS);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }

    /** A written value as the tree holds it: maps, strings, longs, doubles and booleans; null for nothing. */
    static Object toTree(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        // Becomes this device's clock at write time, where the real server fills in its own time.
        if (ServerValue.TIMESTAMP.equals(value)) return now;
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(e.getKey().toString(), e.getValue());
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), list.get(i));
        } else {
            try {
                // Public fields and getters are read with no regard to annotations such as
                // @Exclude or @PropertyName, which the real client honours.
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) map.put(f.getName(), f.get(value));
                }
                for (Method m : value.getClass().getMethods()) {
                    String name = m.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
                    if (prefix == 0 || name.length() == prefix || m.getParameterCount() > 0
                            || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
                    map.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), m.invoke(value));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot write " + value.getClass(), e);
            }
        }
        Map<String, Object> tree = new TreeMap<>(KEYS);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = toTree(e.getValue(), now);
            if (v != null) tree.put(e.getKey(), v);
        }
        return tree.isEmpty() ? null : tree;
    }

    /** A tree value as the given class: a number, string or boolean, or a model filled by its setters and fields. */
    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object value, Class<T> type) {
        if (value == null) return null;
        if (type == Integer.class || type == int.class) return (T) (Integer) ((Number) value).intValue();
        if (type == Long.class || type == long.class) return (T) (Long) ((Number) value).longValue();
        if (type == Double.class || type == double.class) return (T) (Double) ((Number) value).doubleValue();
        if (type == String.class || type == Boolean.class || type == boolean.class || type == Object.class) {
            return (T) value;
        }
        try {
            T model = type.getConstructor().newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String key = (String) e.getKey();
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                Method method = null;
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterCount() == 1) method = m;
                }
                if (method != null) {
                    method.invoke(model, fromTree(e.getValue(), method.getParameterTypes()[0]));
                    continue;
                }
                // A key with neither a setter nor a field is dropped silently and
                // @IgnoreExtraProperties is never checked; the real client logs a warning for such
                // keys unless that annotation is present.
                for (Field f : type.getFields()) {
                    if (f.getName().equals(key) && !Modifier.isStatic(f.getModifiers())) {
                        f.set(model, fromTree(e.getValue(), f.getType()));
                    }
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + type, e);
        }
    }

    private static Object readJson(JsonParser p) throws IOException {
        JsonToken t = p.getCurrentToken();
        if (t == JsonToken.START_OBJECT) {
            Map<String, Object> map = new LinkedHashMap<>();
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String key = p.getCurrentName();
                p.nextToken();
                map.put(key, readJson(p));
            }
            return map;
        }
        if (t == JsonToken.START_ARRAY) {
            List<Object> list = new ArrayList<>();
            while (p.nextToken() != JsonToken.END_ARRAY) list.add(readJson(p));
            return list;
        }
        if (t == JsonToken.VALUE_STRING) return p.getText();
        if (t == JsonToken.VALUE_NUMBER_INT) return p.getLongValue();
        if (t == JsonToken.VALUE_NUMBER_FLOAT) return p.getDoubleValue();
        if (t == JsonToken.VALUE_TRUE || t == JsonToken.VALUE_FALSE) return p.getBooleanValue();
        return null;
    }
}
