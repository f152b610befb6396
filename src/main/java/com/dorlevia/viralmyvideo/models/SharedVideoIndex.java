/*
 * Wraps a map from string keys to string values, which starts empty.
 */
package com.dorlevia.viralmyvideo.models;

import java.util.HashMap;

public final class SharedVideoIndex {

    public HashMap<String, String> sharedVideos;

    public SharedVideoIndex() {
        sharedVideos = new HashMap<>();
    }
}
