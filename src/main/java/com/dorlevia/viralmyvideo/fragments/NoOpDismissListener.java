/*
 * Answers the adapter's no-watched-videos event for search results by doing nothing, so the search
 * screen stays open when it fires.
 */
package com.dorlevia.viralmyvideo.fragments;

import com.dorlevia.viralmyvideo.adapter.YoutubeVideoAdapter;

final class NoOpDismissListener implements YoutubeVideoAdapter.OnNoWatchedVideosListener {
    final SearchFragment searchFragment;

    NoOpDismissListener(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    public final void onNoWatchedVideos() {
    }
}
