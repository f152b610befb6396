/*
 * Shows one page of channel search results. One marked entry in the list is drawn as a footer with
 * previous and next buttons that call the PageListener; each button is shown only when its page
 * token is non-null. A channel row is marked as added, and takes no taps, when a current account
 * exists and the channel's id is a key in AppState.channelIndex.channels. Tapping a channel not
 * yet added shows a spinner and saves it through VideoDatabase. The callback then stores the
 * returned account, reloads the channel index, rebinds the row so the added overlay can appear,
 * and tells the OnChannelAddedListener.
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
import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.data.VideoDatabase;
import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.Channel;
import com.dorlevia.viralmyvideo.models.ChannelIndex;

import java.util.List;

public final class SearchChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A shared base, so onCreateViewHolder can hold either row type in one variable.
     */
    public class SearchBaseHolder extends RecyclerView.ViewHolder {

        public SearchBaseHolder(View itemView) {
            super(itemView);
        }

    }

    public final class SearchChannelHolder extends SearchBaseHolder {

        protected ImageView thumbnail;
        protected TextView nameView;
        protected FrameLayout addedLayout;
        protected ProgressBar progressBar;

        public SearchChannelHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            nameView = itemView.findViewById(R.id.channel_name);
            addedLayout = itemView.findViewById(R.id.added_layout);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }

    }


    /**
     * A non-static inner class, so its button handlers read the adapter's pager field when
     * clicked.
     */
    public final class SearchFooterHolder extends SearchBaseHolder {

        Button prevButton;
        Button nextButton;

        public SearchFooterHolder(View itemView) {
            super(itemView);
            // The button listeners are set once at creation rather than on bind, because they do
            // not depend on which row is shown.
            prevButton = (Button) itemView.findViewById(R.id.prev_page_button);
            nextButton = (Button) itemView.findViewById(R.id.next_page_button);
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

    public interface OnChannelAddedListener {
        public void onChannelAdded();
    }

    /**
     * The footer entry is part of this list, so getItemCount includes it as a row.
     */
    List<Channel> channels;
    OnChannelAddedListener listener;
    PageListener pager;
    /**
     * Both tokens are set only in the constructor, so the footer's button visibility never changes
     * for one adapter instance.
     */
    private String prevPageToken;
    private String nextPageToken;
    private Context context;


    public SearchChannelAdapter(Context context, List<Channel> channels, String prevPageToken, String nextPageToken, OnChannelAddedListener listener, PageListener pager) {

        this.context = context;
        this.channels = channels;
        this.prevPageToken = prevPageToken;
        this.nextPageToken = nextPageToken;
        this.listener = listener;
        this.pager = pager;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An entry with id "-9999" stands for the paging footer row
        if (channels.get(position).getId().equals("-9999")) {
            // View type 1 marks the footer; every other row gets the default type 0 from super.
            // onCreateViewHolder relies on the same value.
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SearchBaseHolder vh;
        View v;

        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_footer_layout, parent, false);
            vh = new SearchFooterHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_channel_list_item, parent, false);
            vh = new SearchChannelHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Dispatches on the holder class that onCreateViewHolder built for the view type.
        if (holder instanceof SearchFooterHolder) {
            SearchFooterHolder footerHolder = (SearchFooterHolder)holder;
            // A null token hides its button; if both tokens are null, the footer shows neither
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
            final SearchChannelHolder channelHolder = (SearchChannelHolder) holder;
            Picasso.with(context).load(channels.get(position).thumbnailUrl).fit().into(channelHolder.thumbnail, null);
            channelHolder.nameView.setText(channels.get(position).channelTitle);
            // Reset on every bind, because a recycled holder may still show the spinner from an
            // earlier row.
            channelHolder.progressBar.setVisibility(View.GONE);
            Account account = AppState.currentAccount;
            ChannelIndex channelIndex = AppState.channelIndex;
            // If any of these values is missing, the channel counts as not added, so the row stays
            // tappable. The lookup is a key check on the channel's id.
            if (account != null && channelIndex != null && channelIndex.channels != null && channelIndex.channels.containsKey(channels.get(position).id)) {
                channelHolder.addedLayout.setVisibility(View.VISIBLE);
                // Clearing the listener stops a recycled holder from keeping an old row's save
                // handler.
                channelHolder.itemView.setOnClickListener(null);
            } else {
                channelHolder.addedLayout.setVisibility(View.GONE);
                channelHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The spinner appears and the row stops taking taps while the save runs. A
                        // later rebind that sets a listener again makes the row clickable.
                        channelHolder.progressBar.setVisibility(View.VISIBLE);
                        channelHolder.itemView.setClickable(false);
                        // The channel is looked up by the adapter position at tap time, so a row
                        // that moved since binding saves its current channel.
                        VideoDatabase.saveChannel(AppState.currentAccount, channels.get(channelHolder.getAdapterPosition()), new VideoDatabase.AccountCallback() {
                            @Override
                            public void onAccount(final Account account) {
                                // The saved account replaces AppState.currentAccount before
                                // channels reload. A null index from the reload keeps the previous
                                // channelIndex.
                                AppState.currentAccount = account;
                                VideoDatabase.loadChannels(account, new VideoDatabase.ChannelsCallback() {
                                    @Override
                                    public void onChannels(ChannelIndex channelIndex) {
                                        channelHolder.progressBar.setVisibility(View.GONE);
                                        if (channelIndex != null) {
                                            AppState.channelIndex = channelIndex;
                                        }
                                        // The rebind runs after the index is updated, so the row
                                        // takes the added branch and shows the overlay. If the
                                        // reload returned null, the old index decides how the row
                                        // is shown.
                                        notifyItemChanged(channelHolder.getAdapterPosition());
                                        listener.onChannelAdded();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }

    }

}
