package com.dorlevia.viralmyvideo.fragments;

import android.view.View;

import com.dorlevia.viralmyvideo.callbacks.LifecycleListener;
import com.dorlevia.viralmyvideo.data.ChannelListForwarder;
import com.dorlevia.viralmyvideo.data.YouTubeClient;

/**
 * onStart loads the previous page and onStop the next one, both for currentQuery. Each result
 * replaces the adapter through a new ChannelSearchCallback.
 */
final class ChannelSearchPagingHandler implements LifecycleListener {
    private final ChannelSearchDialog dialog;

    ChannelSearchPagingHandler(final ChannelSearchDialog dialog) { this.dialog = dialog; }

    @Override
    public void onStart() {
        dialog.progressBar.setVisibility(View.VISIBLE);
        YouTubeClient youTubeClient = new YouTubeClient();
        ChannelSearchCallback callback = new ChannelSearchCallback(dialog);
        youTubeClient.new SearchChannelsTask(dialog.currentQuery, dialog.prevPageToken, new ChannelListForwarder(youTubeClient, callback)).execute();
    }

    @Override
    public void onStop() {
        dialog.progressBar.setVisibility(View.VISIBLE);
        YouTubeClient youTubeClient = new YouTubeClient();
        ChannelSearchCallback callback = new ChannelSearchCallback(dialog);
        youTubeClient.new SearchChannelsTask(dialog.currentQuery, dialog.nextPageToken, new ChannelListForwarder(youTubeClient, callback)).execute();
    }
}
