/*
 * Shows a list of top videos from VideoDatabase and opens the player for a tapped one.
 * onViewCreated builds the adapter and its wiring before the first load, so the first load
 * callback finds the adapter already set. Pull-to-refresh repeats the same load. A tap fetches the
 * full video by its database id and starts PlayerActivity with its id, its owner and video
 * database ids, and its title.
 */
package com.dorlevia.viralmyvideo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dorlevia.viralmyvideo.PlayerActivity;
import com.dorlevia.viralmyvideo.R;
import com.dorlevia.viralmyvideo.adapter.VideoListAdapter;
import com.dorlevia.viralmyvideo.data.VideoDatabase;
import com.dorlevia.viralmyvideo.models.VideoSummary;
import com.dorlevia.viralmyvideo.models.YouTubeVideo;

import java.util.List;

/**
 * Fragment to display top viral videos.
 */
public final class TopVideosFragment extends Fragment {

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView videosRecyclerView;
    private VideoListAdapter videosAdapter;

    // Load top videos
    private void loadTopVideos() {
        // Each result replaces the adapter's whole list, then one notifyDataSetChanged redraws
        // every row, and both the spinner and the refresh indicator are turned off.
        VideoDatabase.loadTopVideos(new VideoDatabase.VideoListCallback() {
            @Override
            public void onVideoList(List<VideoSummary> topVideos) {
                progressBar.setVisibility(View.GONE);
                videosAdapter.videos = topVideos;
                videosAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroups, Bundle savedViewStates) {
        // Only inflates; the views are looked up in onViewCreated.
        return layoutInflater.inflate(R.layout.top_videos_layout, viewGroups, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedViewState) {
        super.onViewCreated(view, savedViewState);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        videosRecyclerView = (RecyclerView) view.findViewById(R.id.videos_recycler_view);

        // The spinner is shown only for this first load; a refresh relies on the swipe layout's
        // own indicator.
        progressBar.setVisibility(View.VISIBLE);

        // Recycler view config
        videosAdapter = new VideoListAdapter(getContext(), new VideoListAdapter.OnVideoClickListener() {
            @Override
            public void onVideoClick(VideoSummary topVideo) {

                // The player needs fields of the full video, which is loaded here by the summary's
                // database id.
                VideoDatabase.loadVideo(topVideo.firebaseId, new VideoDatabase.VideoCallback() {
                    @Override
                    public void onVideo(YouTubeVideo youTubeVideo) {
                        // Nothing opens once the screen has been left, or when the video is gone.
                        if (getActivity() == null || youTubeVideo == null) return;
                        Intent intent = new Intent(getContext(), PlayerActivity.class);
                        Bundle b = new Bundle();
                        // PlayerActivity receives four string extras: the video id, the owner's
                        // and the video's database ids, and the title.
                        b.putString("video_id", youTubeVideo.getId());
                        b.putString("owner_firebase_id", youTubeVideo.ownerFirebaseId);
                        b.putString("video_firebase_id", youTubeVideo.firebaseId);
                        b.putString("video_title", youTubeVideo.title);
                        intent.putExtras(b);
                        getActivity().startActivity(intent);
                    }
                });
            }
        });
        videosRecyclerView.setAdapter(videosAdapter);

        // Setup refresh listener which triggers new data loading.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTopVideos();
            }
        });
        // A fixed size lets the list skip laying itself out again when its contents change.
        videosRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        videosRecyclerView.setLayoutManager(mLayoutManager);
        // Called last, after the adapter, refresh listener and layout manager are in place.
        loadTopVideos();
    }
}
