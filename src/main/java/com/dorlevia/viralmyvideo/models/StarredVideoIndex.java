/*
 * Wraps a map from string keys to Long values, which starts empty.
 */
package com.dorlevia.viralmyvideo.models;

import java.util.HashMap;

public final class StarredVideoIndex {

    public HashMap<String, Long> starredVideos;

    public StarredVideoIndex() {
        starredVideos = new HashMap<>();
    }

}
