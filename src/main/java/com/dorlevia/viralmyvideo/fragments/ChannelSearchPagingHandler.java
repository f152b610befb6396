/*
 * Sends paging requests on behalf of a ChannelSearchDialog, reading the query and the stored token
 * from its fields. The ChannelSearchCallback that receives each result overwrites both tokens, so
 * every request uses the tokens from the latest page of the same query.
 */
package com.dorlevia.viralmyvideo.fragments;

import android.view.View;

import com.dorlevia.viralmyvideo.callbacks.PageListener;
import com.dorlevia.viralmyvideo.data.ChannelListForwarder;
import com.dorlevia.viralmyvideo.data.YouTubeClient;

/**
 * Loads the previous or the next page, both for currentQuery. Each result
 * replaces the adapter through a new ChannelSearchCallback.
 */
final class ChannelSearchPagingHandler implements PageListener {
    private final ChannelSearchDialog dialog;

    ChannelSearchPagingHandler(final ChannelSearchDialog dialog) { this.dialog = dialog; }

    @Override
    public void onPreviousPage() {
        // The spinner is shown before the request; ChannelSearchCallback hides it when the page
        // arrives, unless the dialog is detached by then.
        dialog.progressBar.setVisibility(View.VISIBLE);
        YouTubeClient youTubeClient = new YouTubeClient();
        ChannelSearchCallback callback = new ChannelSearchCallback(dialog);
        youTubeClient.new SearchChannelsTask(dialog.currentQuery, dialog.prevPageToken, new ChannelListForwarder(youTubeClient, callback)).execute();
    }

    @Override
    public void onNextPage() {
        dialog.progressBar.setVisibility(View.VISIBLE);
        YouTubeClient youTubeClient = new YouTubeClient();
        ChannelSearchCallback callback = new ChannelSearchCallback(dialog);
        youTubeClient.new SearchChannelsTask(dialog.currentQuery, dialog.nextPageToken, new ChannelListForwarder(youTubeClient, callback)).execute();
    }
}
