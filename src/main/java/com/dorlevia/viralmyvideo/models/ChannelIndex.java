/*
 * Wraps a map of Channel objects keyed by string, which starts empty.
 */
package com.dorlevia.viralmyvideo.models;

import java.util.HashMap;

public final class ChannelIndex {

    public HashMap<String, Channel> channels;

    public ChannelIndex() {
        channels = new HashMap<>();
    }
}
