/*
 * Process-wide static holders for the video and channel indexes and the signed-in account.
 * YouTubeClient reads currentAccount to stamp every video it builds, so it must be set before
 * those fetches run.
 */
package com.dorlevia.viralmyvideo.data;

import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.ChannelIndex;
import com.dorlevia.viralmyvideo.models.SharedVideoIndex;
import com.dorlevia.viralmyvideo.models.StarredVideoIndex;
import com.dorlevia.viralmyvideo.models.WatchedVideoIndex;

public final class AppState {

    public static SharedVideoIndex sharedVideoIndex;
    public static StarredVideoIndex starredVideoIndex;
    public static ChannelIndex channelIndex;
    public static WatchedVideoIndex watchedVideoIndex;

    public static Account currentAccount;
}
