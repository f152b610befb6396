/*
 * Holds one page of Channel results with next and previous page tokens; the list starts empty.
 */
package com.dorlevia.viralmyvideo.models;

import java.util.ArrayList;
import java.util.List;

public final class ChannelPage {

    public List<Channel> channelList;
    public String nextPageToken;
    public String prevPageToken;

    // empty constructor
    public ChannelPage() {
        channelList = new ArrayList<>();

    }
}
