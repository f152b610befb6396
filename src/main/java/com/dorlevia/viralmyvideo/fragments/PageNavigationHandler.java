package com.dorlevia.viralmyvideo.fragments;

import android.view.View;

import com.dorlevia.viralmyvideo.callbacks.LifecycleListener;
import com.dorlevia.viralmyvideo.data.SearchTaskCallback;
import com.dorlevia.viralmyvideo.data.YouTubeClient;

/**
 * Turns the adapter's LifecycleListener events into page requests. onStart requests the previous
 * page and onStop the next one, both repeating the stored query.
 */
final class PageNavigationHandler implements LifecycleListener {
    final SearchFragment searchFragment;

    PageNavigationHandler(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    public final void onStart() {
            // Search with previous page token
            searchFragment.progressBar.setVisibility(View.VISIBLE);
            YouTubeClient youTubeClient = new YouTubeClient();
            youTubeClient.new SearchVideosTask(
                    searchFragment.query,
                    searchFragment.prevPageToken,
                    new SearchTaskCallback(
                            youTubeClient,
                            new SearchResultCallback(searchFragment))).execute();
    }

    @Override
    public final void onStop() {
        // Search with next page token
        searchFragment.progressBar.setVisibility(View.VISIBLE);
        YouTubeClient youTubeClient = new YouTubeClient();
        youTubeClient.new SearchVideosTask(
                searchFragment.query,
                searchFragment.nextPageToken,
                new SearchTaskCallback(
                        youTubeClient,
                        new SearchResultCallback(searchFragment))).execute();
    }
}
