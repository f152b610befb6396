/*
 * Runs YouTube video searches from a search box and lists the results with paging and
 * pull-to-refresh. A submitted query is stored and sent as a first-page search.
 * SearchResultCallback fills the list and records the previous and next page tokens in this
 * fragment's fields, and PageNavigationHandler later reads the query and those tokens to fetch
 * neighbouring pages. The view fields, query and tokens are package-private so those two classes
 * can share them.
 */
package com.dorlevia.viralmyvideo.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlevia.viralmyvideo.R;
import com.dorlevia.viralmyvideo.callbacks.NoNetworkListener;
import com.dorlevia.viralmyvideo.data.SearchTaskCallback;
import com.dorlevia.viralmyvideo.data.YouTubeClient;

/**
 * Fragment for video searches.
 */
public final class SearchFragment extends Fragment {
    /**
     * Built once per fragment instance in onCreateView and returned again on later calls, so the
     * views, listeners and search state carry over when the view is requested again.
     */
    private View rootView;
    TextView noVideosText;
    ProgressBar progressBar;
    RecyclerView videosRecyclerView;

    // Swipe list
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set in onAttach. The host activity must implement NoNetworkListener.
     */
    NoNetworkListener noNetworkListener;

    // Search text
    String query;

    // Youtube page tokens
    String prevPageToken = null;
    /**
     * Both tokens start null; SearchResultCallback overwrites them with each non-null result page,
     * and a page item is appended only when at least one of them is set.
     */
    String nextPageToken = null;

    @Override
    public void onActivityCreated(Bundle paramBundle) {
        super.onActivityCreated(paramBundle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface.
        try {
            // A failed cast is rethrown with a message naming the activity, so a host without the
            // interface cannot attach this fragment.
            noNetworkListener = (NoNetworkListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception.
            throw new ClassCastException(activity.toString() + " must implement NoNetworkListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {

        if (rootView == null) {

            // Inflate the layout associated to the fragment.
            rootView = paramLayoutInflater.inflate(R.layout.search_youtube_layout, paramViewGroup, false);

            // Retrieve the references of the views contained in the root view.
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            videosRecyclerView = (RecyclerView) rootView.findViewById(R.id.videos_recycler_view);
            noVideosText = (TextView) rootView.findViewById(R.id.no_videos);

            // Begin-search hint, hidden once a search is submitted
            final TextView beginSearchText = (TextView) rootView.findViewById(R.id.begin_search);
            final SearchView searchView = (SearchView) rootView.findViewById(R.id.search_view);

            // Expands the search view when the view itself is tapped, so its text field opens at
            // once.
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchView.onActionViewExpanded();
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public final boolean onQueryTextSubmit(String query) {
                    beginSearchText.setVisibility(View.GONE);
                    // Stored for paging and refresh, which repeat this text; each submit starts
                    // again from the first page with a null token.
                    SearchFragment.this.query = query;

                    // Search for the videos.
                    YouTubeClient youTubeClient = new YouTubeClient();
                    youTubeClient.new SearchVideosTask(
                            query,
                            null,
                            new SearchTaskCallback(
                                    youTubeClient,
                                    new SearchResultCallback(SearchFragment.this))).execute();
                    // SearchResultCallback hides the spinner again, whatever the result.
                    progressBar.setVisibility(View.VISIBLE);
                    // Returning false lets the SearchView also run its default submit action.
                    return false;
                }

                @Override
                public final boolean onQueryTextChange(String query) {
                    // Typing alone starts no search; only a submit does.
                    return false;
                }
            });

            // Recycler view config
            videosRecyclerView.setHasFixedSize(true);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            videosRecyclerView.setLayoutManager(mLayoutManager);

            // Setup refresh listener which triggers new data loading.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {@Override
            public void onRefresh() {

                // Search for the videos.
                YouTubeClient youTubeClient = new YouTubeClient();
                // Pull-to-refresh reruns the stored query from the first page; the swipe layout
                // shows its own indicator, which SearchResultCallback turns off in every branch.
                youTubeClient.new SearchVideosTask(
                        query,
                        null,
                        new SearchTaskCallback(
                                youTubeClient,
                                new SearchResultCallback(SearchFragment.this))).execute();
            }
            });
        }

        // Return the root view associated to this fragment.
        return rootView;
    }

    /**
     * Nothing of this fragment's own is saved; the query and page tokens live only in fields of
     * this instance.
     */
    @Override
    public void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View paramView, Bundle paramBundle) {
        super.onViewCreated(paramView, paramBundle);
    }
}
