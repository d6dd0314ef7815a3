package com.mivorio.dev781143.app1014554;

/**
 * A track's tags; a tag the track lacks is null.
 */
public final class TrackMetadata {

    public final String artist;
    public final String album;
    public final String year;

    public TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
