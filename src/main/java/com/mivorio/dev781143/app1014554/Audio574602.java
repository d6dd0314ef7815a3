/*
 * Subclasses Audio574599 and overrides its four factories. Each track-info result then goes to
 * Audio574602's own listener and callback classes, built around this screen and, for all but the
 * fetch-failed one, the track asked about.
 */
package com.mivorio.dev781143.app1014554;

/**
 * The audio playlist screen under this name, with its own track-info callbacks.
 */
public class Audio574602 extends Audio574599 {

    @Override
    TrackInfoRequest.Listener newStreamInfoListener(AudioItem track) {
        return new Audio574602StreamInfoListener(this, track);
    }

    @Override
    TrackMetadataListener newMetadataListener(AudioItem track) {
        return new Audio574602MetadataListener(this, track);
    }

    @Override
    Runnable newUnreadableTagsCallback(AudioItem track) {
        return new Audio574602UnreadableTagsCallback(this, track);
    }

    @Override
    Runnable newFetchFailedCallback() {
        return new Audio574602FetchFailedCallback(this);
    }
}
