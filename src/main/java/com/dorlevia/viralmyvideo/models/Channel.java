/*
 * Describes a channel by id, title and thumbnail URL, and serves both as a Firebase Realtime
 * Database record and as a Parcelable passed between Android components. The Parcel constructor
 * reads the three strings in the order writeToParcel writes them.
 */
package com.dorlevia.viralmyvideo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class Channel  implements Parcelable {

    public String id;
    public String channelTitle;
    public String thumbnailUrl;

    public Channel() {
    }

    /**
     * Order must match writeToParcel exactly: id, channelTitle, thumbnailUrl. A null written by
     * writeString reads back as null.
     */
    private Channel(Parcel input) {

        this.id = input.readString();
        this.channelTitle = input.readString();
        this.thumbnailUrl = input.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(id);
        dest.writeString(channelTitle);
        dest.writeString(thumbnailUrl);
    }

    /**
     * Android looks up this static CREATOR field to rebuild Channel instances from a Parcel.
     */
    public static final Parcelable.Creator<Channel> CREATOR
            = new Parcelable.Creator<Channel>(){

        @Override
        public final Channel createFromParcel(Parcel parcel) {
            return new Channel(parcel);
        }

        @Override
        public final Channel[] newArray(int i) {
            return new Channel[i];
        }
    };

    public String getChannelTitle() {return channelTitle; }

    public String getId() {return id; }

    public String getThumbnailUrl() { return thumbnailUrl; }

    public void setChannelTitle( String channelTitle) { this.channelTitle = channelTitle; }

    public void setId( String id ) { this.id = id; }

    public void setThumbnailUrl( String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
}
