/*
 * Holds one user's account record: ids, a name, available points, a timestamp, a count of watched
 * videos and a stored query string. Firebase Realtime Database fills and reads it through the
 * public fields and getter/setter pairs, and Parcelable lets Android pass it between components.
 * The private Parcel constructor and writeToParcel must handle the seven fields in the same order,
 * so an added, removed or reordered field needs the same change in both.
 */
package com.dorlevia.viralmyvideo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * When Firebase maps a snapshot onto this class, stored keys with no matching field are ignored
 * instead of failing the read.
 */
@IgnoreExtraProperties
public class Account implements Parcelable{

    public String id;
    public String name;
    public int pointsAvailable;
    public long timestamp;
    public String firebaseId;
    public int totalVideosWatched;
    public String videoQueryV2;

    /**
     * Firebase needs a public no-argument constructor to create the object before it sets fields.
     */
    public Account(){

    }

    /**
     * Reads in writeToParcel's exact order: string, string, int, long, string, int, string. One
     * mismatch shifts every later value.
     */
    private Account(Parcel input) {

        id = input.readString();
        name = input.readString();
        pointsAvailable = input.readInt();
        timestamp = input.readLong();
        firebaseId = input.readString();
        totalVideosWatched = input.readInt();
        videoQueryV2 = input.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(pointsAvailable);
        dest.writeLong(timestamp);
        dest.writeString(firebaseId);
        dest.writeInt(totalVideosWatched);
        dest.writeString(videoQueryV2);

    }

    /**
     * Android finds this static field by the name CREATOR to rebuild an Account from a Parcel.
     * newArray returns an array of null entries of the given length.
     */
    public static final Parcelable.Creator<Account> CREATOR
            = new Parcelable.Creator<Account>(){

        @Override
        public final Account createFromParcel(Parcel parcel) {
            return new Account(parcel);
        }

        @Override
        public final Account[] newArray(int i) {
            return new Account[i];
        }
    };

    public String getFirebaseId() {
        return firebaseId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPointsAvailable() {
        return pointsAvailable;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTotalVideosWatched() {
        return totalVideosWatched;
    }

    public String getVideoQueryV2() {
        return videoQueryV2;
    }

    public void setFirebaseId(String firebaseId) {
        this.firebaseId = firebaseId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPointsAvailable(int pointsAvailable) {
        this.pointsAvailable = pointsAvailable;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTotalVideosWatched(int totalVideosWatched) {this.totalVideosWatched = totalVideosWatched;}

    public void setVideoQueryV2(String videoQueryV2) {
        this.videoQueryV2 = videoQueryV2;
    }
}
