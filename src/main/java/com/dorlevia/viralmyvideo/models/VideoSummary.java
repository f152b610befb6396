/*
 * Holds a plain data record summarizing one video: identifying and display strings, an owner, star
 * and report counters, two view counters (vmvViews and youTubeViews), a paused flag and a reported
 * string. Firebase Realtime Database reads and writes it through the public fields and
 * getter/setter pairs. Unlike Account and Channel it is not Parcelable.
 */
package com.dorlevia.viralmyvideo.models;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Firebase skips stored keys that have no matching field, so extra data in a record does not break
 * reads.
 */
@IgnoreExtraProperties
public class VideoSummary {

    public String channelTitle;
    public String firebaseId;
    public String id;
    public String owner;
    public int reportedCount;
    public int starredCount;
    public String thumbnailUrl;
    public String title;
    public int vmvViews;
    public int youTubeViews;
    /**
     * Defaults to false, so a stored record without a paused key reads as not paused.
     */
    public boolean paused = false;
    /**
     * Starts as null, which is distinct from an empty string; a record without this key keeps
     * null.
     */
    public String reported = null;


    /**
     * Firebase needs this public no-argument constructor to create the object before it sets
     * fields.
     */
    public VideoSummary() {


    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public String getFirebaseId() {
        return firebaseId;
    }

    public String getId() {
        return id;
    }

    public String getOwner() {
        return owner;
    }

    public String getReported() {
        return reported;
    }

    public int getReportedCount() {
        return reportedCount;
    }

    public int getStarredCount() {
        return starredCount;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getVmvViews() {
        return vmvViews;
    }

    public int getYouTubeViews() {
        return youTubeViews;
    }

    /**
     * Firebase maps this is-prefixed boolean getter to the property name paused, which matches the
     * field and setPaused.
     */
    public boolean isPaused() {
        return paused;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public void setFirebaseId(String firebaseId) {
        this.firebaseId = firebaseId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOwner(String owner) {this.owner = owner;}

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setReported(String reported) {
        this.reported = reported;
    }

    public void setReportedCount(int reportedCount) {
        this.reportedCount = reportedCount;
    }

    public void setStarredCount(int starredCount) {
        this.starredCount = starredCount;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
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
