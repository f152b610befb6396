/*
 * Holds one page of YouTubeVideo results with next and previous page tokens; the list starts empty
 * and can be changed.
 */
package com.dorlevia.viralmyvideo.models;

import java.util.ArrayList;
import java.util.List;

public final class VideoPage {

    public List<YouTubeVideo> youTubeVideoList;
    public String nextPageToken;
    public String prevPageToken;

    // empty constructor
    public VideoPage() {
        youTubeVideoList = new ArrayList<>();

    }
}
