package com.dorlevia.viralmyvideo.models;

import java.util.HashMap;

public final class WatchedVideoIndex {

    public HashMap<String, Long> watchedVideos;

    public WatchedVideoIndex() {
        // The map starts empty, so callers can read from and add to it without a null check.
        watchedVideos = new HashMap<>();
    }
}
