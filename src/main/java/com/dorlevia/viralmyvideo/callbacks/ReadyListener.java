package com.dorlevia.viralmyvideo.callbacks;

/**
 * Callback with no arguments; implementers react inside onReady.
 */
public interface ReadyListener {
    void onReady();
}
