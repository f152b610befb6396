/*
 * Applies a finished search page to SearchFragment. It hides the spinner, stores the page tokens,
 * shows either the list or the no-videos text, and installs a new adapter wired to this fragment's
 * paging and no-network handlers. Every path ends by stopping the pull-to-refresh indicator.
 */
package com.dorlevia.viralmyvideo.fragments;

import android.view.View;

import com.dorlevia.viralmyvideo.adapter.YoutubeVideoAdapter;
import com.dorlevia.viralmyvideo.data.YouTubeClient;
import com.dorlevia.viralmyvideo.models.VideoPage;
import com.dorlevia.viralmyvideo.models.YouTubeVideo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
final class SearchResultCallback implements YouTubeClient.VideoListCallback {
    final SearchFragment searchFragment;

    SearchResultCallback(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    public final void onVideoList(VideoPage videoPage) {
        // Hidden first, so the spinner comes down whether the page is null, empty or full.
        searchFragment.progressBar.setVisibility(View.GONE);
        List youTubeVideos;
        // A null page keeps the earlier tokens and sets an empty adapter, leaving the visibility
        // of the list and the no-videos text as it was.
        if (videoPage != null) {
            youTubeVideos = videoPage.youTubeVideoList;

            // Page tokens
            searchFragment.prevPageToken = videoPage.prevPageToken;
            searchFragment.nextPageToken = videoPage.nextPageToken;
            if(youTubeVideos != null && youTubeVideos.size() != 0) {

                searchFragment.noVideosText.setVisibility(View.GONE);
                searchFragment.videosRecyclerView.setVisibility(View.VISIBLE);

                // Add page nav item
                if (searchFragment.prevPageToken != null || searchFragment.nextPageToken != null) {
                    YouTubeVideo pageNav = new YouTubeVideo();
                    pageNav.setId("-9999");
                    // The item goes on the page's own list; for example, 10 results with only a
                    // next token reach the adapter as 11 items.
                    youTubeVideos.add(pageNav);
                }

                if (youTubeVideos != null && searchFragment.videosRecyclerView != null) {

                    // Navigation events go back to this fragment through PageNavigationHandler.
                    // The no-network event goes to the host activity.
                    YoutubeVideoAdapter videosAdapter = new YoutubeVideoAdapter(
                            searchFragment.getContext(),
                            youTubeVideos,
                            searchFragment.prevPageToken,
                            searchFragment.nextPageToken,
                            new NoOpDismissListener(searchFragment),
                            new NoNetworkForwarder(searchFragment),
                            new PageNavigationHandler(searchFragment));
                    // A new adapter replaces the old one on every page and carries this page's
                    // tokens.
                    searchFragment.videosRecyclerView.setAdapter(videosAdapter);
                }

                // Done
                searchFragment.swipeRefreshLayout.setRefreshing(false);
            } else {
                // A null or empty list hides the list and shows the no-videos text; the tokens
                // from this page are still stored.
                searchFragment.videosRecyclerView.setVisibility(View.GONE);
                searchFragment.noVideosText.setVisibility(View.VISIBLE);

                // Done
                searchFragment.swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            // With no page, the adapter gets a new empty list.
            youTubeVideos = new ArrayList<>();
            if (youTubeVideos != null && searchFragment.videosRecyclerView != null) {

                YoutubeVideoAdapter videosAdapter = new YoutubeVideoAdapter(
                        searchFragment.getContext(),
                        youTubeVideos,
                        searchFragment.prevPageToken,
                        searchFragment.nextPageToken,
                        new NoOpDismissListener(searchFragment),
                        new NoNetworkForwarder(searchFragment),
                        new PageNavigationHandler(searchFragment));
                searchFragment.videosRecyclerView.setAdapter(videosAdapter);
            }

            // Done
            searchFragment.swipeRefreshLayout.setRefreshing(false);
        }
    }
}
