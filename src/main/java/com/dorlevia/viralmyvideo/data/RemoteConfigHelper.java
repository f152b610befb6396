/*
 * Supplies integer settings from Firebase Remote Config and loads the in-app XML defaults the
 * first time a value is asked for. getConfigInt calls loadDefaults while the shared static
 * instance is still unset. loadDefaults checks, under the instance's read lock, whether this
 * defaults resource is already registered. If not, it parses the XML key/value entries into a map
 * and registers them with the holder's timestamp. On every call it also starts a fetch, and the
 * fetched values are activated only when that fetch succeeds.
 */
package com.dorlevia.viralmyvideo.data;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.DefaultsResource;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public final class RemoteConfigHelper {

    /**
     * Shared by both methods; it stays null until the first loadDefaults call.
     */
    static FirebaseRemoteConfig remoteConfig;

    public static int getConfigInt(String key) {
        if (remoteConfig == null) loadDefaults();
        // getLong returns a long, and the cast keeps only the low 32 bits, so values outside the
        // int range come out wrong. The namespace matches the one the defaults are stored under.
        return (int) remoteConfig.getLong(key, "configns:firebase");
    }

    public static void loadDefaults() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // the defaults are only parsed again when they are not already set from this resource
        boolean defaultsLoaded = false;
        // The lock is held only while the holder is inspected; finally releases it even if a check
        // throws, and it is released before any parsing starts.
        remoteConfig.lock.readLock().lock();
        try {
            if (remoteConfig.holder != null && remoteConfig.holder.getDefaultsResources() != null && remoteConfig.holder.getDefaultsResources().get("configns:firebase") != null) {
                DefaultsResource defaultConfig = remoteConfig.holder.getDefaultsResources().get("configns:firebase");
                // Defaults count as loaded only when the stored entry came from this same resource
                // id and its timestamp matches the holder's.
                if (com.dorlevia.viralmyvideo.R.xml.remote_config_defaults == defaultConfig.getResourceId()) {
                    if (remoteConfig.holder.getTimestamp() == defaultConfig.getTimestamp()) defaultsLoaded = true;
                }
            }
        } finally {
            remoteConfig.lock.readLock().unlock();
        }

        if (!defaultsLoaded) {
            Map<String, Object> defaults = new HashMap<>();

            try (XmlResourceParser parser = remoteConfig.context.getResources().getXml(com.dorlevia.viralmyvideo.R.xml.remote_config_defaults)) {
                String key = null;
                String textValue = null;
                String tagName = null;

                int event = parser.getEventType();
                // A START_TAG records the current tag name. A TEXT event stores its text as the
                // key or the value, depending on that name. The END_TAG of an entry commits the
                // pair, so a hypothetical <entry><key>k</key><value>3</value></entry> gives the
                // map entry k -> "3".
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name;
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            tagName = parser.getName();
                            break;
                        case XmlPullParser.END_TAG:
                            name = parser.getName();
                            if ("entry".equals(name)) {
                                // An entry missing its key or its value adds nothing. A repeated
                                // key replaces the earlier value in the map.
                                if (key != null && textValue != null) {
                                    defaults.put(key, textValue);
                                    key = null;
                                    textValue = null;
                                }
                            }
                            // Clearing the name at every end tag stops whitespace text between
                            // elements from overwriting a key or value that has already been read.
                            tagName = null;
                            break;
                        case XmlPullParser.TEXT:
                            if ("key".equals(tagName))
                                key = parser.getText();
                            else if ("value".equals(tagName))
                                textValue = parser.getText();
                    }
                    event = parser.next();
                }

                // Registering the resource id with the holder's current timestamp lets the check
                // above treat these defaults as loaded on later calls, as long as that timestamp
                // stays unchanged.
                DefaultsResource config = new DefaultsResource(com.dorlevia.viralmyvideo.R.xml.remote_config_defaults, remoteConfig.holder.getTimestamp());
                remoteConfig.holder.putDefaultsResource("configns:firebase", config);
                // Values go in as strings; getConfigInt reads them back through getLong.
                remoteConfig.setDefaults(defaults, "configns:firebase");
            } catch (Exception ex) {
                // the defaults stay unset when the resource can't be read
            }
        }

        // Registered on every call, whether or not defaults were parsed; activateFetched() runs only after a
        // successful task.
        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // A failed fetch leaves the values that were already active in place.
                if (task.isSuccessful()) remoteConfig.activateFetched();
            }
        });
    }
}
