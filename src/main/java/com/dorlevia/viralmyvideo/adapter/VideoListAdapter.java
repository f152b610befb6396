/*
 * Shows a read-only list of video summaries using the same row layout as ManagedVideoAdapter:
 * thumbnail, title, channel, and view and starred counts. A tap passes the bound VideoSummary to
 * the OnVideoClickListener; there is no dialog and no removal. videos is null until assigned, and
 * the list shows zero rows until then.
 */
package com.dorlevia.viralmyvideo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorlevia.viralmyvideo.R;
import com.dorlevia.viralmyvideo.models.VideoSummary;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public final class VideoListAdapter extends RecyclerView.Adapter {

    public interface OnVideoClickListener {
        public void onVideoClick(VideoSummary video);
    }

    public final static class VideoListViewHolder extends RecyclerView.ViewHolder {
        protected ImageView thumbnail;
        protected TextView titleView;
        protected TextView channelTitleView;
        protected TextView viewsView;
        protected TextView starredView;
        protected FrameLayout errorLayout;

        public VideoListViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            titleView = itemView.findViewById(R.id.video_title);
            channelTitleView = itemView.findViewById(R.id.channel_title);
            viewsView = itemView.findViewById(R.id.vmv_views);
            starredView = itemView.findViewById(R.id.starred_count);
            errorLayout = itemView.findViewById(R.id.error_layout);
        }

    }

    /**
     * Null until assigned. getItemCount treats null as empty, but binding assumes the list is
     * non-null.
     */
    public List<VideoSummary> videos;
    OnVideoClickListener listener;
    private Context context;

    public VideoListAdapter(Context context, OnVideoClickListener listener) {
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
        VideoListViewHolder vh = new VideoListViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoListViewHolder videoHolder = (VideoListViewHolder)holder;
        // Captured as a final object, so a tap reports the video bound to the row, not one looked
        // up by position later.
        final VideoSummary video = videos.get(position);
        Picasso.with(context).load(video.thumbnailUrl).fit().into(videoHolder.thumbnail, null);
        videoHolder.titleView.setText(video.title);
        videoHolder.channelTitleView.setText(video.channelTitle);
        // Locale.US formatting shows 1234567 as 1,234,567 on any device.
        videoHolder.viewsView.setText(NumberFormat.getNumberInstance(Locale.US).format(video.vmvViews));
        videoHolder.starredView.setText(NumberFormat.getNumberInstance(Locale.US).format(video.starredCount));
        // A new listener is set on every bind, so a recycled row never reports the video it showed
        // before.
        videoHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onVideoClick(video);
            }
        });
    }

}
