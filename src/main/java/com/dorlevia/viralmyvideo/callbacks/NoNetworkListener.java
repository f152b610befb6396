package com.dorlevia.viralmyvideo.callbacks;

/**
 * Told when there is no network connection to share a video over.
 */
public interface NoNetworkListener {
    void onNoNetwork();
}
