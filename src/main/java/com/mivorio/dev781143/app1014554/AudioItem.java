package com.mivorio.dev781143.app1014554;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. For a local track the url is the file name inside the playlist's
 * assets folder; otherwise it is the address the track is streamed or downloaded from.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named by the strings of a playlist's track-types array ("local",
     * "remote", "stream").
     */
    public enum TrackType {
        LOCAL, REMOTE, STREAM;

        public final boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Throws IllegalArgumentException for a string that names no type.
         */
        static TrackType fromString(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public final String url;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String url, String title, String description, String artist,
                     String album, String year, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * An item with no url, which matches no track.
     */
    public static AudioItem none() {
        return new AudioItem(null, "", "", "", "", "", TrackType.REMOTE);
    }

    public final boolean isLocalAsset() {
        return type == TrackType.LOCAL;
    }

    /**
     * True for an http or https address, which a local file name never is.
     */
    public final boolean hasUrl() {
        return !isLocalAsset() && (url != null)
                && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Only tracks fetched from an address can be kept in the cache.
     */
    public final boolean isCacheable() {
        return hasUrl();
    }

    /**
     * The same url and type. An item without a url matches nothing.
     */
    public final boolean matchesTrack(AudioItem other) {
        return (other != null) && (url != null) && url.equals(other.url) && (type == other.type);
    }

    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        return (first != null) && first.matchesTrack(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
