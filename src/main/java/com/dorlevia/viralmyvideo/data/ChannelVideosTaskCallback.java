/*
 * Wraps another VideoListCallback and hands each page it receives, null included, straight on to
 * it. The YouTubeClient it was built with is kept alongside the wrapped callback.
 */
package com.dorlevia.viralmyvideo.data;

import com.dorlevia.viralmyvideo.models.VideoPage;

/**
 * Passes the page, including null, unchanged to the wrapped callback.
 */
public final class ChannelVideosTaskCallback implements YouTubeClient.VideoListCallback {

    final YouTubeClient client;
    final YouTubeClient.VideoListCallback callback;

    public ChannelVideosTaskCallback(YouTubeClient client, YouTubeClient.VideoListCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onVideoList(final VideoPage videoPage) {
        callback.onVideoList(videoPage);
    }
}
