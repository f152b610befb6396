/*
 * Holds the full record of one video: the YouTube ids of the video and its channel, the id of its
 * Firebase record, owner identifiers, display strings, a timestamp, and counters for likes,
 * reports and views. Firebase Realtime Database maps it through public fields and matching
 * getter/setter pairs. It is not Parcelable.
 */
package com.dorlevia.viralmyvideo.models;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Firebase ignores stored keys that have no matching field when it maps a snapshot onto this
 * class.
 */
@IgnoreExtraProperties
public class YouTubeVideo {

    public String channelId; // YouTube channel id
    public String channelTitle;
    public String firebaseId;  // id of the Firebase record
    public String id;  // YouTube video id
    /**
     * These counters are ints, and each stays 0 when the stored record lacks its key.
     */
    public int likesCount;
    /**
     * owner and ownerFirebaseId are separate strings with separate setters; nothing here keeps
     * them in step.
     */
    public String owner;
    public String ownerFirebaseId;
    public int reportedCount;
    public String thumbnailUrl;
    public long timestamp;
    public String title;
    public int vmvViews;
    public int youTubeViews;
    /**
     * Starts as null, not an empty string, and stays null when the stored record has no reported
     * key.
     */
    public String reported = null;

    /**
     * Firebase needs this public no-argument constructor to create the object before it sets
     * fields.
     */
    public YouTubeVideo() {

    }

    public String getChannelId() {return channelId;}

    public String getChannelTitle() {
        return channelTitle;
    }

    public String getFirebaseId() { return firebaseId; }

    public String getId() {
        return id;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public String getOwner() { return owner; }

    public String getOwnerFirebaseId() { return ownerFirebaseId; }

    public String getReported() { return reported; }

    public int getReportedCount() {
        return reportedCount;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public int getVmvViews() {
        return vmvViews;
    }

    public int getYouTubeViews() {return youTubeViews; }

    public void setChannelId(String channelId) {this.channelId = channelId;}

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public void setFirebaseId(String firebaseId) { this.firebaseId = firebaseId; }

    public void setId(String id) {this.id = id; }

    public void setLikesCount(int likesCount) {this.likesCount = likesCount; }

    public void setOwner(String owner) { this.owner = owner; }

    public void setOwnerFirebaseId(String ownerFirebaseId) { this.ownerFirebaseId = ownerFirebaseId; }

    public void setReported(String reported) {this.reported = reported; }

    public void setReportedCount(int reportedCount) {this.reportedCount = reportedCount; }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVmvViews(int vmvViews) {
        this.vmvViews = vmvViews;
    }

    public void setYouTubeViews(int youTubeViews) {
        this.youTubeViews = youTubeViews;
    }
}
