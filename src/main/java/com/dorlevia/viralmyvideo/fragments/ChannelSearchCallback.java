/*
 * Receives one page of channel search results for a ChannelSearchDialog and rebuilds its list
 * through the dialog's package-private fields. It hides the spinner, stores the page tokens that
 * the next paging request will use, and sets a new SearchChannelAdapter wired to
 * ChannelAddedHandler and ChannelSearchPagingHandler. A null page or an empty list shows the
 * no-channels view over an empty adapter.
 */
package com.dorlevia.viralmyvideo.fragments;

import android.view.View;

import com.dorlevia.viralmyvideo.adapter.SearchChannelAdapter;
import com.dorlevia.viralmyvideo.data.YouTubeClient;
import com.dorlevia.viralmyvideo.models.Channel;
import com.dorlevia.viralmyvideo.models.ChannelPage;

import java.util.ArrayList;
import java.util.List;

final class ChannelSearchCallback implements YouTubeClient.ChannelListCallback {
    final ChannelSearchDialog dialog;

    ChannelSearchCallback(final ChannelSearchDialog dialog) { this.dialog = dialog; }

    @Override
    public void onChannelList(final ChannelPage channelPage) {
        // A result can arrive after the dialog is dismissed, so it returns without touching views
        // once the dialog has no activity.
        if (dialog.getActivity() == null) return;

        dialog.progressBar.setVisibility(View.GONE);

        if (channelPage == null) {
            // A null page leaves the tokens from the previous page untouched, and this empty
            // adapter is still given them.
            SearchChannelAdapter channelListAdapter = new SearchChannelAdapter(dialog.getContext(), new ArrayList<>(), dialog.prevPageToken, dialog.nextPageToken,
                                                                               new ChannelAddedHandler(dialog), new ChannelSearchPagingHandler(dialog));
            dialog.recyclerView.setAdapter(channelListAdapter);

            dialog.noChannelsView.setVisibility(View.VISIBLE);

            return;
        }

        List<Channel> channelsList = channelPage.channelList;

        dialog.prevPageToken = channelPage.prevPageToken;
        dialog.nextPageToken = channelPage.nextPageToken;

        if (channelsList.size() > 0) {
            // The placeholder is appended to the page's own list, which then goes to the adapter
            // as its last row; without either token no placeholder is added.
            if (dialog.prevPageToken != null || dialog.nextPageToken != null) {
                // add empty channel to hold paging buttons
                Channel channel = new Channel();
                channel.setId("-9999");
                channelsList.add(channel);
            }

            SearchChannelAdapter channelListAdapter = new SearchChannelAdapter(dialog.getContext(), channelsList, dialog.prevPageToken, dialog.nextPageToken,
                                                                               new ChannelAddedHandler(dialog), new ChannelSearchPagingHandler(dialog));
            dialog.recyclerView.setAdapter(channelListAdapter);

        } else {
            // An empty page has already stored its tokens above, but shows no rows here.
            SearchChannelAdapter channelListAdapter = new SearchChannelAdapter(dialog.getContext(), new ArrayList<>(), dialog.prevPageToken, dialog.nextPageToken,
                                                                               new ChannelAddedHandler(dialog), new ChannelSearchPagingHandler(dialog));
            dialog.recyclerView.setAdapter(channelListAdapter);

            dialog.noChannelsView.setVisibility(View.VISIBLE);
        }
    }
}
