/*
 * Shows a list of saved channels. Each row has a thumbnail loaded by Picasso, a title and a delete
 * icon. A row tap passes the row's current adapter position to the OnChannelClickListener given at
 * construction. The delete icon opens a confirm dialog. On confirm, the row leaves the list at
 * once, while VideoDatabase removes the channel for AppState.currentAccount in the background; its
 * callback stores the returned account and reloads AppState.channelIndex. The field keeps the list
 * reference passed in, so each removal also changes the caller's list.
 */
package com.dorlevia.viralmyvideo.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorlevia.viralmyvideo.R;
import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.data.VideoDatabase;
import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.Channel;
import com.dorlevia.viralmyvideo.models.ChannelIndex;

import java.util.List;

public final class ChannelAdapter extends RecyclerView.Adapter {

    /**
     * Finds the three views once per inflated channel_list_item row, so binding only has to set
     * their content.
     */
    public final static class ChannelViewHolder extends RecyclerView.ViewHolder {
        protected ImageView thumbnail;
        protected TextView nameView;
        protected ImageView deleteIcon;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            nameView = itemView.findViewById(R.id.channel_name);
            deleteIcon = itemView.findViewById(R.id.delete_ic);
        }

    }

    /**
     * The position comes from getAdapterPosition at tap time. It can be RecyclerView.NO_POSITION
     * while layout updates are pending, so implementers should expect that value.
     */
    public interface OnChannelClickListener {
        public void onChannelClick(final int pos);
    }

    /**
     * This is the same list object the constructor received. getItemCount reads its size on every
     * call, so removals below show up at once.
     */
    List<Channel> channels;
    OnChannelClickListener listener;
    private Context context;

    public ChannelAdapter(Context context, List<Channel> channels, OnChannelClickListener listener) {
        this.context = context;
        this.channels = channels;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The constructor needs a non-null list, since size() is called on it directly.
        return channels.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout params; attachToRoot is false because RecyclerView
        // attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_list_item, parent, false);
        ChannelViewHolder vh = new ChannelViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChannelViewHolder channelHolder = (ChannelViewHolder)holder;
        // fit() waits until the ImageView is measured and scales the image to it. The null
        // callback means load success and failure are not handled here.
        Picasso.with(context).load(channels.get(position).thumbnailUrl).fit().into(channelHolder.thumbnail, null);
        channelHolder.nameView.setText(channels.get(position).channelTitle);
        // A new listener is set on every bind. It replaces the one from the holder's previous row,
        // so a recycled view reports its current position.
        channelHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChannelClick(channelHolder.getAdapterPosition());
            }
        });
        channelHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The builder uses the tapped view's context, so the dialog opens in the window
                // that holds the list.
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.remove_channel)
                        .setMessage(R.string.remove_channel_message)
                        .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Account account = AppState.currentAccount;
                                // The channel id comes from the current adapter position, not the
                                // bound one, because earlier removals may have shifted this row.
                                // The row may have left the list while the dialog was open:
                                // NO_POSITION means there is nothing to remove.
                                final int position = channelHolder.getAdapterPosition();
                                if (position == RecyclerView.NO_POSITION) return;
                                // The removal runs asynchronously. Its callback stores the updated
                                // account first and then reloads the index with that same account,
                                // so AppState.channelIndex matches AppState.currentAccount.
                                VideoDatabase.removeChannel(account, channels.get(position).id, new VideoDatabase.AccountCallback() {
                                    @Override
                                    public void onAccount(Account acc) {
                                        AppState.currentAccount = acc;
                                        VideoDatabase.loadChannels(acc, new VideoDatabase.ChannelsCallback() {
                                            @Override
                                            public void onChannels(ChannelIndex channelIndex) {
                                                AppState.channelIndex = channelIndex;
                                            }
                                        });
                                    }
                                });
                                // The row is removed locally right after the database call starts,
                                // without waiting for its callback. Example: removing row 1 of 5
                                // leaves 4 rows; row 1 now shows the old row 2, and the rows from
                                // position onward are rebound so their data is current.
                                channels.remove(position);
                                notifyItemRemoved(position);
                                notifyItemRangeChanged(position, channels.size());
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
