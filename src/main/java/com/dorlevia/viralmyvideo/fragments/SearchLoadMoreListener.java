package com.dorlevia.viralmyvideo.fragments;

import com.dorlevia.viralmyvideo.adapter.YoutubeVideoAdapter;

/**
 * Forwards the adapter's video-limit event to the host activity's ReadyListener, which is set in
 * SearchFragment.onAttach.
 */
final class SearchLoadMoreListener implements YoutubeVideoAdapter.OnVideoLimitListener {
    final SearchFragment searchFragment;

    SearchLoadMoreListener(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    public final void onLimitReached() {
        searchFragment.uploadedVideosListener.onReady();
    }
}
