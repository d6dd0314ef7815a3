package com.mivorio.dev781143.app1014554;

/**
 * Told on the main thread of the tags read from a track.
 */
public interface TrackMetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
