/*
 * Turns the search adapter's previous and next page events into a new search. Each search repeats
 * the fragment's stored query with the matching page token read from the fragment. Each request
 * shows the spinner and sends its result through SearchResultCallback, which hides the spinner
 * again and stores the new tokens for the next press.
 */
package com.dorlevia.viralmyvideo.fragments;

import android.view.View;

import com.dorlevia.viralmyvideo.callbacks.PageListener;
import com.dorlevia.viralmyvideo.data.SearchTaskCallback;
import com.dorlevia.viralmyvideo.data.YouTubeClient;

/**
 * Turns the adapter's page events into page requests, both repeating the stored query.
 */
final class PageNavigationHandler implements PageListener {
    final SearchFragment searchFragment;

    PageNavigationHandler(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    public final void onPreviousPage() {
            // Search with previous page token
            searchFragment.progressBar.setVisibility(View.VISIBLE);
            // A new client is made for each request; the task is built as an inner instance of it,
            // and the callback receives the same client.
            YouTubeClient youTubeClient = new YouTubeClient();
            youTubeClient.new SearchVideosTask(
                    searchFragment.query,
                    searchFragment.prevPageToken,
                    new SearchTaskCallback(
                            youTubeClient,
                            new SearchResultCallback(searchFragment))).execute();
    }

    @Override
    public final void onNextPage() {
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
