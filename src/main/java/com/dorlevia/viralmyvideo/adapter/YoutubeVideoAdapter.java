/*
 * Shows one page of YouTube videos with a paging footer drawn from one marked entry. Its previous
 * and next buttons call the PageListener and are visible only when their page token is non-null. A
 * video row shows a shared overlay, and takes no taps, when a current account exists and the
 * video's id is among the values of AppState.sharedVideoIndex.sharedVideos. Tapping an unshared
 * video checks the account and then the network. With no account or no watched videos,
 * OnNoWatchedVideosListener is called and an ErrorEvent is posted. Offline, OnNoNetworkListener is
 * called. Otherwise the video is shared through VideoDatabase, shared videos are reloaded, and the
 * row is rebound.
 */
package com.dorlevia.viralmyvideo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorlevia.viralmyvideo.R;
import com.dorlevia.viralmyvideo.callbacks.PageListener;
import com.dorlevia.viralmyvideo.data.AdHelper;
import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.data.VideoDatabase;
import com.dorlevia.viralmyvideo.events.ErrorEvent;
import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.SharedVideoIndex;
import com.dorlevia.viralmyvideo.models.YouTubeVideo;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public final class YoutubeVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A shared base, so onCreateViewHolder can hold either row type in one variable.
     */
    public class YoutubeBaseHolder extends RecyclerView.ViewHolder {

        public YoutubeBaseHolder(View itemView) {
            super(itemView);
        }

    }

    public final class YoutubeVideoHolder extends YoutubeBaseHolder {
        protected ImageView thumbnail;
        protected TextView titleView;
        protected TextView channelTitleView;
        protected TextView viewsView;
        protected FrameLayout sharedLayout;
        protected ProgressBar progressBar;

        public YoutubeVideoHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            titleView = itemView.findViewById(R.id.video_title);
            channelTitleView = itemView.findViewById(R.id.channel_title);
            sharedLayout = itemView.findViewById(R.id.shared_layout);
            viewsView = itemView.findViewById(R.id.youtube_views);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }

    }


    /**
     * A non-static inner class, so its button handlers read the adapter's pager field when
     * clicked.
     */
    public final class YoutubeFooterHolder extends YoutubeBaseHolder {

        Button prevButton;
        Button nextButton;

        public YoutubeFooterHolder(View itemView) {
            super(itemView);
            prevButton = (Button) itemView.findViewById(R.id.prev_page_button);
            nextButton = (Button) itemView.findViewById(R.id.next_page_button);
            // The button listeners are set once at creation, because they do not depend on which
            // page or row is bound.
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.onPreviousPage();
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.onNextPage();
                }
            });
        }

    }

    /**
     * Called when a tap comes with no current account or with an account whose totalVideosWatched
     * is 0.
     */
    public interface OnNoWatchedVideosListener {
        public void onNoWatchedVideos();
    }

    /**
     * Called when a tap on an unshared video finds no network connection.
     */
    public interface OnNoNetworkListener {
        public void onNoNetwork();
    }

    /**
     * The footer entry is part of this list, so getItemCount includes it as a row.
     */
    List<YouTubeVideo> videos;
    OnNoWatchedVideosListener listener;
    OnNoNetworkListener noNetworkListener;
    PageListener pager;
    /**
     * Both tokens are set only in the constructor, so footer visibility stays the same for the
     * life of this adapter.
     */
    private String prevPageToken;
    private String nextPageToken;
    private Context context;


    public YoutubeVideoAdapter(Context context, List<YouTubeVideo> videos, String prevPageToken, String nextPageToken, OnNoWatchedVideosListener listener, OnNoNetworkListener noNetworkListener, PageListener pager) {

        this.context = context;
        this.videos = videos;
        this.prevPageToken = prevPageToken;
        this.nextPageToken = nextPageToken;
        this.listener = listener;
        this.noNetworkListener = noNetworkListener;
        this.pager = pager;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An entry with id "-9999" stands for the paging footer row
        if (videos.get(position).getId().equals("-9999")) {
            // View type 1 marks the footer; every other row gets the default type 0 from super.
            // onCreateViewHolder and onBindViewHolder both depend on this split.
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        YoutubeBaseHolder vh;
        View v;

        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_footer_layout, parent, false);
            vh = new YoutubeFooterHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_list_item, parent, false);
            vh = new YoutubeVideoHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Dispatches on the holder class that onCreateViewHolder built for the view type.
        if (holder instanceof YoutubeFooterHolder) {
           YoutubeFooterHolder footerHolder = (YoutubeFooterHolder)holder;
            // A null token hides its button; with both tokens null, the footer shows neither
            // button.
            if (prevPageToken != null) {
                footerHolder.prevButton.setVisibility(View.VISIBLE);
            } else {
                footerHolder.prevButton.setVisibility(View.GONE);
            }
            if (nextPageToken != null) {
                footerHolder.nextButton.setVisibility(View.VISIBLE);
            } else {
                footerHolder.nextButton.setVisibility(View.GONE);
            }
        } else {
            final YoutubeVideoHolder videoHolder = (YoutubeVideoHolder) holder;
            Picasso.with(context).load(videos.get(position).thumbnailUrl).fit().into(videoHolder.thumbnail, null);
            videoHolder.titleView.setText(videos.get(position).title);
            videoHolder.channelTitleView.setText(videos.get(position).channelTitle);
            // Locale.US grouping, e.g. 2500000 views shows as 2,500,000.
            videoHolder.viewsView.setText(NumberFormat.getNumberInstance(Locale.US).format(videos.get(position).youTubeViews));
            // Reset on every bind, because a recycled holder may still show a spinner from an
            // earlier row's share.
            videoHolder.progressBar.setVisibility(View.GONE);
            Account account = AppState.currentAccount;
            SharedVideoIndex sharedVideoIndex = AppState.sharedVideoIndex;
            // The match is on the map's values, not its keys, using the video's id. If any part is
            // missing, the video counts as unshared and stays tappable.
            if (account != null && sharedVideoIndex != null && sharedVideoIndex.sharedVideos != null && sharedVideoIndex.sharedVideos.containsValue(videos.get(position).id)) {
                videoHolder.sharedLayout.setVisibility(View.VISIBLE);
                // Clearing the listener keeps a recycled holder from running an old row's share
                // handler.
                videoHolder.itemView.setOnClickListener(null);
            } else {
                videoHolder.sharedLayout.setVisibility(View.GONE);
                videoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Stops repeat taps before any branch runs. A share's rebind through
                        // notifyItemChanged sets a listener again, and that makes the row
                        // clickable; the branches that share nothing make it clickable at once.
                        videoHolder.itemView.setClickable(false);

                        Account account = AppState.currentAccount;
                        // An account that has watched no videos, or no account at all, cannot
                        // share. The listener is told and an ErrorEvent is posted.
                        if (account == null || account.totalVideosWatched == 0) {
                            videoHolder.itemView.setClickable(true);
                            listener.onNoWatchedVideos();
                            org.greenrobot.eventbus.EventBus.getDefault().post(new ErrorEvent());
                        } else if (AdHelper.isNetworkConnected(v.getContext())) {
                            // Reached only with a network connection; without one, noNetworkListener
                            // is called instead.
                            videoHolder.progressBar.setVisibility(View.VISIBLE);
                            // The video is looked up by the adapter position at tap time, so a row
                            // that moved since binding shares its current video.
                            VideoDatabase.shareVideo(account, AppState.currentAccount.firebaseId, videos.get(videoHolder.getAdapterPosition()), new VideoDatabase.AccountCallback() {
                                @Override
                                public void onAccount(Account acc) {
                                    VideoDatabase.loadSharedVideos(acc, new VideoDatabase.SharedVideosCallback() {
                                        @Override
                                        public void onSharedVideos(SharedVideoIndex sharedVideoIndex) {
                                            videoHolder.progressBar.setVisibility(View.GONE);
                                            // A null index from the reload keeps the previous
                                            // sharedVideoIndex. The rebind then shows or hides the
                                            // shared overlay from whatever is stored.
                                            if (sharedVideoIndex != null) {
                                                AppState.sharedVideoIndex = sharedVideoIndex;
                                            }
                                            // The rebind happens after the index is stored. The
                                            // row then takes the shared branch and clears its
                                            // listener, or it takes a listener again, which makes
                                            // it clickable.
                                            notifyItemChanged(videoHolder.getAdapterPosition());
                                        }
                                    });
                                }
                            });
                        } else {
                            videoHolder.itemView.setClickable(true);
                            noNetworkListener.onNoNetwork();
                        }
                    }
                });
            }
        }

    }

}
