/*
 * Lists the videos the current account has shared. Each row shows a thumbnail, title, channel,
 * view and starred counts, and an error overlay once a video's report count reaches the remote
 * config limit. Tapping a row opens a dialog whose text depends on that reported state; both
 * versions remove the video on confirm. Confirming drops the row from videos at once and asks
 * VideoDatabase to unshare it. When that returns, AppState.sharedVideoIndex is reloaded, the video
 * query is updated for the returned account, and OnVideosChangedListener is told. videos starts
 * null, so the list shows nothing until it is assigned.
 */
package com.dorlevia.viralmyvideo.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorlevia.viralmyvideo.R;
import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.data.RemoteConfigHelper;
import com.dorlevia.viralmyvideo.data.VideoDatabase;
import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.SharedVideoIndex;
import com.dorlevia.viralmyvideo.models.VideoSummary;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public final class ManagedVideoAdapter extends RecyclerView.Adapter {

    /**
     * Uses the same view ids as VideoListAdapter's holder, because both inflate
     * account_video_list_item.
     */
    public final static class VideoViewHolder extends RecyclerView.ViewHolder {
        protected ImageView thumbnail;
        protected TextView titleView;
        protected TextView channelTitleView;
        protected TextView viewsView;
        protected TextView starredView;
        protected FrameLayout errorLayout;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            titleView = itemView.findViewById(R.id.video_title);
            channelTitleView = itemView.findViewById(R.id.channel_title);
            viewsView = itemView.findViewById(R.id.vmv_views);
            starredView = itemView.findViewById(R.id.starred_count);
            errorLayout = itemView.findViewById(R.id.error_layout);
        }

    }

    public interface OnVideosChangedListener {
        public void onVideosChanged();
    }

    /**
     * Null until assigned. getItemCount treats null as empty, but binding assumes the list is
     * non-null.
     */
    public List<VideoSummary> videos;
    Context context;
    OnVideosChangedListener listener;

    public ManagedVideoAdapter(Context context, OnVideosChangedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so RecyclerView can lay out before videos is set.
        return videos == null ? 0 : videos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_video_list_item, parent, false);
        VideoViewHolder vh = new VideoViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final VideoViewHolder videoHolder = (VideoViewHolder)holder;
        VideoSummary video = videos.get(position);
        Picasso.with(context).load(video.thumbnailUrl).fit().into(videoHolder.thumbnail, null);
        videoHolder.titleView.setText(video.title);
        videoHolder.channelTitleView.setText(video.channelTitle);
        // Locale.US groups digits with commas whatever the device locale, e.g. 1234567 is shown as
        // 1,234,567.
        videoHolder.viewsView.setText(NumberFormat.getNumberInstance(Locale.US).format(video.vmvViews));
        videoHolder.starredView.setText(NumberFormat.getNumberInstance(Locale.US).format(video.starredCount));
        // The limit is read on every bind, so a changed config value appears the next time a row
        // is bound. Example: with a limit of 3, a reportedCount of 3 shows the overlay and 2 hides
        // it.
        int maxReportCount = RemoteConfigHelper.getConfigInt("max_video_report_count");
        // Final because the click listener below captures it. It reflects the video's state at
        // bind time, not at tap time.
        final boolean reported = video.reportedCount >= maxReportCount;
        // Both branches set visibility, because a recycled holder may still show the overlay from
        // an earlier row.
        if (reported) {
            videoHolder.errorLayout.setVisibility(View.VISIBLE);
        } else {
            videoHolder.errorLayout.setVisibility(View.GONE);
        }
        videoHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                String title;
                String message;
                // reported only chooses the dialog's title and message; the positive button and
                // the removal it runs are the same in both cases.
                if (reported) {
                    title = context.getString(R.string.video_not_shared);
                    message = context.getString(R.string.video_not_shared_message);
                } else {
                    title = context.getString(R.string.remove_video);
                    message = context.getString(R.string.remove_video_message);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position is read when confirm is pressed. NO_POSITION means
                                // the row is already gone, so nothing is unshared or removed.
                                final int position = videoHolder.getAdapterPosition();
                                if (position != RecyclerView.NO_POSITION) {
                                    final Account account = AppState.currentAccount;
                                    // Unsharing uses the account's firebaseId and name plus the
                                    // video's firebaseId. The callback chain runs in order: reload
                                    // the shared index, store it, update the video query for the
                                    // returned account, then notify the listener.
                                    VideoDatabase.unshareVideo(account.firebaseId, account.name, videos.get(position).firebaseId, new VideoDatabase.AccountCallback() {
                                        @Override
                                        public void onAccount(final Account acc) {
                                            VideoDatabase.loadSharedVideos(acc, new VideoDatabase.SharedVideosCallback() {
                                                @Override
                                                public void onSharedVideos(SharedVideoIndex sharedVideoIndex) {
                                                    AppState.sharedVideoIndex = sharedVideoIndex;
                                                    VideoDatabase.updateVideoQuery(acc);
                                                    listener.onVideosChanged();
                                                }
                                            });
                                        }
                                    });
                                    // The local row goes away right after the unshare starts,
                                    // before its callback runs. The rows from position onward are
                                    // then rebound, so shifted rows show their new data.
                                    videos.remove(position);
                                    notifyItemRemoved(position);
                                    notifyItemRangeChanged(position, videos.size());
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

}
