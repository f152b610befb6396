/*
 * Shows the current account's name and available points above a swipe-to-refresh list of that
 * account's own videos. It shares state through AppState. Each VideoDatabase load looks up by
 * currentAccount's name, and loadAccount replaces currentAccount and the shared and watched video
 * indexes. The host activity must implement both OnAccountActionListener and AccountListener. The
 * first is told when the adapter reports a change to the videos; the second is given the account
 * whenever the header is set up or a load returns. The inflated view is kept in rootView and never
 * reset, so the setup branch of onCreateView runs once per fragment instance.
 */
package com.dorlevia.viralmyvideo.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlevia.viralmyvideo.R;
import com.dorlevia.viralmyvideo.adapter.ManagedVideoAdapter;
import com.dorlevia.viralmyvideo.callbacks.AccountListener;
import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.data.VideoDatabase;
import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.SharedVideoIndex;
import com.dorlevia.viralmyvideo.models.VideoSummary;
import com.dorlevia.viralmyvideo.models.WatchedVideoIndex;

import java.util.List;

public final class AccountFragment extends Fragment {
    /**
     * Non-null means the views, adapter and refresh listener below are already wired, and later
     * onCreateView calls reuse them as they are.
     */
    private View rootView;

    private TextView accountNameView;
    private TextView pointsView;
    private RecyclerView videosRecyclerView;
    private TextView noVideosView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;

    private ManagedVideoAdapter videosAdapter;

    /**
     * Both listeners are the host activity itself, cast in onAttach and set before onCreateView
     * runs.
     */
    private OnAccountActionListener accountListener;
    private AccountListener videoListener;

    /**
     * The host implements this; it is called whenever the video list adapter reports that its
     * videos changed.
     */
    public interface OnAccountActionListener {
        void onAccountAction();
    }

    /**
     * Reads AppState.currentAccount.name; without a current account there is no name to load by,
     * so only the spinners stop.
     */
    private void loadVideos() {
        if (AppState.currentAccount == null) {
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            return;
        }
        // The callback hides the spinner and stops the refresh indicator whichever branch it
        // takes.
        VideoDatabase.loadOwnerVideos(AppState.currentAccount.name, new VideoDatabase.OwnerVideosCallback() {
            @Override
            public void onOwnerVideos(List<VideoSummary> videos) {
                progressBar.setVisibility(View.GONE);

                // A null or empty result shows the "no videos" view and empties the list.
                if (videos != null && videos.size() != 0) {
                    noVideosView.setVisibility(View.GONE);
                    videosAdapter.videos = videos;
                    videosAdapter.notifyDataSetChanged();}
                else {
                    noVideosView.setVisibility(View.VISIBLE);
                    videosAdapter.videos = videos;
                    videosAdapter.notifyDataSetChanged();
                }

                refreshLayout.setRefreshing(false);

                // Reports AppState.currentAccount as it stands when this load returns, which a
                // loadAccount started alongside may already have replaced.
                videoListener.onAccount(AppState.currentAccount);
            }
        });
    }

    /**
     * Chained loads: account, then shared videos, then watched videos. The views change only after
     * the last one returns. Without a current account there is no name to load it by.
     */
    private void loadAccount() {
        if (AppState.currentAccount == null) return;
        VideoDatabase.loadAccountByName(AppState.currentAccount.name, new VideoDatabase.AccountCallback() {
            @Override
            public void onAccount(final Account account) {
                // Stores the loaded account, even a null one, before the nested loads, so the next
                // loadVideos looks up by this account's name.
                AppState.currentAccount = account;
                VideoDatabase.loadSharedVideos(account, new VideoDatabase.SharedVideosCallback() {
                    @Override
                    public void onSharedVideos(SharedVideoIndex videoIndex) {
                        // A null index keeps the previously cached one.
                        if (videoIndex != null) {
                            AppState.sharedVideoIndex = videoIndex;
                        }
                        VideoDatabase.loadWatchedVideos(account, new VideoDatabase.WatchedVideosCallback() {
                            @Override
                            public void onWatchedVideos(WatchedVideoIndex watchedVideoIndex) {
                                // A null index keeps the previously cached one.
                                if (watchedVideoIndex != null) {
                                    AppState.watchedVideoIndex = watchedVideoIndex;
                                }
                                // Stops once the fragment has no host, because getString and the
                                // views need one, or when the loaded account was null.
                                if (getActivity() == null || account == null) return;

                                accountNameView.setVisibility(View.VISIBLE);
                                pointsView.setVisibility(View.VISIBLE);

                                // The formatted text is parsed as HTML, so markup in the string
                                // resource is rendered rather than shown literally.
                                accountNameView.setText(Html.fromHtml(String.format(getString(R.string.account), account.getName())));
                                pointsView.setText(Html.fromHtml(String.format(getString(R.string.available_points), account.pointsAvailable)));
                                videoListener.onAccount(account);
                             }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // Both casts must succeed; if either fails, a ClassCastException naming the activity is
        // thrown.
        super.onAttach(activity);
        try {
            accountListener = (OnAccountActionListener) activity;
            videoListener = (AccountListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnVideoRemovedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.account_fragment, container, false);
            accountNameView = (TextView) rootView.findViewById(R.id.account_name);
            pointsView = (TextView) rootView.findViewById(R.id.points_available);
            videosRecyclerView = (RecyclerView) rootView.findViewById(R.id.videos_recycler_view);
            noVideosView = (TextView) rootView.findViewById(R.id.no_videos);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

            // Edits made through the adapter are passed on to the host through accountListener.
            videosAdapter = new ManagedVideoAdapter(getContext(), new ManagedVideoAdapter.OnVideosChangedListener() {
                @Override
                public void onVideosChanged() {
                    accountListener.onAccountAction();

                }
            });

            videosRecyclerView.setAdapter(videosAdapter);

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Both loads start together and finish independently. Only loadVideos stops
                    // the refresh indicator, while loadAccount updates the header when its chain
                    // of three loads ends.
                    loadVideos();
                    loadAccount();
                }
            });

            videosRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            videosRecyclerView.setLayoutManager(linearLayoutManager);

            // The cached account, possibly null, is reported before any load has returned.
            Account account = AppState.currentAccount;
            videoListener.onAccount(account);

            loadVideos();

            // With a cached account, the header is filled at once; otherwise it stays hidden, as
            // loadAccount has no name to load an account by.
            if (AppState.currentAccount == null) {
                loadAccount();

            } else {
                accountNameView.setVisibility(View.VISIBLE);
                pointsView.setVisibility(View.VISIBLE);

                accountNameView.setText(Html.fromHtml(String.format(getString(R.string.account), account.getName())));
                pointsView.setText(Html.fromHtml(String.format(getString(R.string.available_points), account.pointsAvailable)));
                videoListener.onAccount(account);
            }
        } else {
            // The header keeps its text when no account is cached any more.
            Account account = AppState.currentAccount;
            if (account != null) {
                accountNameView.setText(Html.fromHtml(String.format(getString(R.string.account), account.getName())));
                pointsView.setText(Html.fromHtml(String.format(getString(R.string.available_points), account.pointsAvailable)));
            }
            // The listener is also called when no account is cached and receives null.
            videoListener.onAccount(account);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
