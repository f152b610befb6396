/*
 * Passes each ChannelPage unchanged to the wrapped callback. The page is null when YouTubeClient's
 * channel search fails, so the wrapped callback must handle null.
 */
package com.dorlevia.viralmyvideo.data;

import com.dorlevia.viralmyvideo.models.ChannelPage;

public final class ChannelListForwarder implements YouTubeClient.ChannelListCallback {

    final YouTubeClient client;
    final YouTubeClient.ChannelListCallback callback;

    public ChannelListForwarder(YouTubeClient client, YouTubeClient.ChannelListCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onChannelList(final ChannelPage channelPage) {
        callback.onChannelList(channelPage);
    }
}
