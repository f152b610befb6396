package com.dorlevia.viralmyvideo.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlevia.viralmyvideo.R;
import com.dorlevia.viralmyvideo.adapter.YoutubeVideoAdapter;
import com.dorlevia.viralmyvideo.callbacks.NoNetworkListener;
import com.dorlevia.viralmyvideo.callbacks.PageListener;
import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.data.ChannelVideosTaskCallback;
import com.dorlevia.viralmyvideo.data.VideoDatabase;
import com.dorlevia.viralmyvideo.data.YouTubeClient;
import com.dorlevia.viralmyvideo.models.VideoPage;
import com.dorlevia.viralmyvideo.models.YouTubeVideo;

import java.util.List;

/**
 * Dialog to display a selected channel's videos.
 */
public final class ChannelVideosDialog extends AppCompatDialogFragment {

    // Views
    private View rootView;
    private ProgressBar progressBar;
    private RecyclerView videosRecyclerView;
    private TextView noVideosText;

    /**
     * Set in onAttach from the host activity and called when the adapter reports no network.
     */
    private NoNetworkListener noNetworkListener;

    // Channel ID
    private String channelId;

    // Youtube page tokens
    private String prevPageToken = null;
    /**
     * Both tokens are overwritten with each loaded page and read when the adapter is built and
     * when the user navigates pages. Null means there is no page in that direction.
     */
    private String nextPageToken = null;

    /**
     * Create new instance with a bundle.
     *
     * @param name The name of the channel.
     * @param id   The ID of the channel.
     */
    public static ChannelVideosDialog newInstance(String name, String id) {

        // The channel name and id travel in the arguments bundle, so they survive re-creation of
        // the fragment. onCreateView reads them back under the same keys.
        ChannelVideosDialog channelVideosFragment = new ChannelVideosDialog();
        Bundle args = new Bundle();
        args.putString("channel_name", name);
        args.putString("channel_id", id);
        channelVideosFragment.setArguments(args);
        return channelVideosFragment;
    }

    /**
     * Display channel videos.
     *
     * @param youTubeVideos A list of YouTube videos.
     */
    void showVideos(final List<YouTubeVideo> youTubeVideos) {

        // A new adapter is built for every page and replaces the previous one. It gets the tokens
        // as they are at this call, so they must already hold the new page's values.
        YoutubeVideoAdapter videosAdapter = new YoutubeVideoAdapter(
                getContext(),
                youTubeVideos,
                prevPageToken,
                nextPageToken,
                new YoutubeVideoAdapter.OnNoWatchedVideosListener() {
                    @Override
                    public void onNoWatchedVideos() {
                        // Closes the dialog when the adapter reports that there are no watched
                        // videos.
                        dismiss();
                    }
                },
                new YoutubeVideoAdapter.OnNoNetworkListener() {
                    @Override
                    public void onNoNetwork() {
                        // Passes the adapter's no-network event on to the host activity.
                        noNetworkListener.onNoNetwork();
                    }
                },
                new PageListener() {
                    @Override
                    public void onPreviousPage() {

                        // Both pages show the spinner, which only the load callback hides.
                        progressBar.setVisibility(View.VISIBLE);
                        loadVideos(channelId, prevPageToken);
                    }

                    @Override
                    public void onNextPage() {

                        progressBar.setVisibility(View.VISIBLE);
                        loadVideos(channelId, nextPageToken);
                    }
                });
        videosRecyclerView.setAdapter(videosAdapter);
    }

    /**
     * Load channel videos (N at a time).
     *
     * @param channelId The ID of the YouTube channel to query videos.
     * @param pageToken The page token.
     */
    private void loadVideos(final String channelId, final String pageToken) {

        // Each request uses its own client and task.
        YouTubeClient youTubeClient = new YouTubeClient();
        YouTubeClient.ChannelVideosTask fetchChannelVideosTask =
                youTubeClient.new ChannelVideosTask(
                        channelId,
                        pageToken,
                        new ChannelVideosTaskCallback(
                                youTubeClient,
                                new YouTubeClient.VideoListCallback() {
                                    @Override
                                    public void onVideoList(VideoPage videoPage) {
                                        // The result can arrive after the dialog has been
                                        // detached. Without an activity, no view is touched and
                                        // the result is dropped.
                                        if (getActivity() != null) {
                                            progressBar.setVisibility(View.GONE);
                                            if (videoPage != null) {

                                                // The tokens are updated before the navigation check
                                                // and before showVideos, so both see this page's
                                                // tokens.
                                                prevPageToken = videoPage.prevPageToken;
                                                nextPageToken = videoPage.nextPageToken;

                                                List<YouTubeVideo> youTubeVideos = videoPage.youTubeVideoList;
                                                // A null or empty list shows the "no videos" text
                                                // instead of the list. The tokens are still
                                                // replaced.
                                                if (youTubeVideos == null || youTubeVideos.size() == 0) {
                                                    videosRecyclerView.setVisibility(View.GONE);
                                                    noVideosText.setVisibility(View.VISIBLE);
                                                } else {
                                                    noVideosText.setVisibility(View.GONE);
                                                    videosRecyclerView.setVisibility(View.VISIBLE);

                                                    // Add page nav item
                                                    if (prevPageToken != null || nextPageToken != null) {
                                                        // The navigation entry is appended to the page's own
                                                        // list, so it becomes the last row. It is only added
                                                        // when a neighbouring page exists. For example, a
                                                        // single page with both tokens null gets no entry.
                                                        YouTubeVideo pageNav = new YouTubeVideo();
                                                        pageNav.setId("-9999");
                                                        youTubeVideos.add(pageNav);
                                                    }

                                                    if (youTubeVideos != null && videosRecyclerView != null) {

                                                        // Load the account's channels first when no account is set,
                                                        // by the owner name that the page's videos were fetched for.
                                                        if (AppState.currentAccount == null) {
                                                            VideoDatabase.loadAccountByName(youTubeVideos.get(0).owner, new ChannelLoadCallback(ChannelVideosDialog.this, youTubeVideos));
                                                        } else {
                                                            showVideos(youTubeVideos);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }));
        // The task runs asynchronously. All view updates happen in the callback above.
        fetchChannelVideosTask.execute();
    }

    @Override
    public void onActivityCreated(Bundle paramBundle) {
        super.onActivityCreated(paramBundle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface.
        try {
            // The dialog can only attach to an activity that implements NoNetworkListener. Otherwise
            // attaching fails with a ClassCastException.
            noNetworkListener = (NoNetworkListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception.
            throw new ClassCastException(activity.toString() + " must implement NoNetworkListener");
        }
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        // Full screen for this dialog.
        setStyle(STYLE_NO_TITLE, R.style.Dialog_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {

        // rootView is kept across view re-creation, so inflation, argument reading and the first
        // load happen once per dialog instance. Later calls return the same view.
        if (rootView == null) {

            // Inflate the root view associated to this fragment.
            rootView = paramLayoutInflater.inflate(R.layout.my_channel_layout, paramViewGroup, false);

            // Get the arguments.
            Bundle bundle = getArguments();
            // Expects the dialog to have been created through newInstance, which sets these
            // arguments.
            String channelName = bundle.getString("channel_name");
            channelId = bundle.getString("channel_id");

            // Retrieve the references of the other views.
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
            videosRecyclerView = (RecyclerView) rootView.findViewById(R.id.videos_recycler_view);
            noVideosText = (TextView) rootView.findViewById(R.id.no_videos);

            // Fill the views with content.
            TextView channelNameText = (TextView) rootView.findViewById(R.id.title);
            channelNameText.setText(channelName);

            // Dismiss dialog
            ImageView closeButton = (ImageView) rootView.findViewById(R.id.close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            // Recycler view config
            videosRecyclerView.setHasFixedSize(true);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            videosRecyclerView.setLayoutManager(mLayoutManager);

            // Load the first page of videos.
            loadVideos(channelId, null);
        }

        // Return the root view associated to this fragment.
        return rootView;
    }

    @Override
    public void onResume() {

        // Make the dialog full screen
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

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
