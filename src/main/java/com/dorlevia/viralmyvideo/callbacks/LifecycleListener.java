package com.dorlevia.viralmyvideo.callbacks;

/**
 * Start and stop arrive as two separate calls on the same listener.
 */
public interface LifecycleListener {

    void onStart();
    void onStop();
}
