package com.dorlevia.viralmyvideo.fragments;

import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.data.VideoDatabase;
import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.ChannelIndex;

import java.util.List;

/**
 * Loads the account's channels into AppState.channelIndex, then shows the held videos. showVideos
 * runs only after the channel index has been stored.
 */
final class ChannelLoadCallback implements VideoDatabase.AccountCallback {
    final ChannelVideosDialog dialog;
    final List videos;

    ChannelLoadCallback(ChannelVideosDialog dialog, List videos) {
        this.dialog = dialog;
        this.videos = videos;
    }

    @Override
    public final void onAccount(Account account) {
        VideoDatabase.loadChannels(account, new VideoDatabase.ChannelsCallback() {
            @Override
            public final void onChannels(ChannelIndex channelIndex) {
                AppState.channelIndex = channelIndex;
                dialog.showVideos(videos);
            }
        });
    }
}
