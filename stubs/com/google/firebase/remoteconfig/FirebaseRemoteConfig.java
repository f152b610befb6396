// Stand-in for Firebase Remote Config: defaults and activated values per namespace; no config server here.
package com.google.firebase.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    public final Holder holder = new Holder();
    public final Context context;
    public final ReadWriteLock lock = new ReentrantReadWriteLock();

    private final Map<String, Map<String, Object>> defaults = new HashMap<>();
    private final Map<String, Map<String, Object>> active = new HashMap<>();
    private Map<String, Map<String, Object>> fetched;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** The instance for the running application; a new application gets a new instance. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("no application", ex);
        }
        if (app == null) throw new IllegalStateException("no application");
        if (instance == null || instance.context != app) instance = new FirebaseRemoteConfig(app);
        return instance;
    }

    /** The activated value, else the default, else 0. */
    public long getLong(String key, String namespace) {
        lock.readLock().lock();
        try {
            Long value = toLong(active.get(namespace), key);
            if (value == null) value = toLong(defaults.get(namespace), key);
            return value == null ? 0L : value;
        } finally {
            lock.readLock().unlock();
        }
    }

    private static Long toLong(Map<String, Object> values, String key) {
        Object value = values == null ? null : values.get(key);
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public void setDefaults(Map<String, Object> values, String namespace) {
        lock.writeLock().lock();
        try {
            defaults.put(namespace, new HashMap<>(values));
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Fetches from the config server, which cannot be reached here, so the task fails. */
    public Task<Void> fetch() {
        // Always a failed task, where the real client downloads values from the Remote Config
        // backend.
        return new Task<>(new IOException("no config server reachable"));
    }

    /** Activates the last fetched values; false when nothing was fetched. */
    public boolean activateFetched() {
        lock.writeLock().lock();
        try {
            // Nothing here ever sets fetched, so this always returns false and no values are
            // activated, unlike the real client after a successful fetch.
            if (fetched == null) return false;
            active.clear();
            active.putAll(fetched);
            fetched = null;
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Records which resource the defaults of each namespace came from. */
    public static final class Holder {
        private final Map<String, DefaultsResource> entries = new HashMap<>();
        private final long created = System.currentTimeMillis();

        public Map<String, DefaultsResource> getDefaultsResources() {
            return entries;
        }

        public long getTimestamp() {
            return created;
        }

        public void putDefaultsResource(String namespace, DefaultsResource entry) {
            entries.put(namespace, entry);
        }
    }
}
