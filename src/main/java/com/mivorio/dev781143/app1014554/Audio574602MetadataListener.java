/*
 * Copies the loaded track info into the screen's fields, refreshes its views, marks the info as
 * showing and shows dialog 2.
 */
package com.mivorio.dev781143.app1014554;

final class Audio574602MetadataListener
        implements TrackMetadataListener {
    final Audio574602 screen;
    final AudioItem item;

    Audio574602MetadataListener(Audio574602 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed and the title blink stopped before any field changes.
        screen.removeDialog(3);
        screen.stopTitleBlink();
        screen.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are blanked. Title and description always come
        // from the item itself.
        if (metadata != null) {
            screen.trackInfoArtist = metadata.artist;
            screen.trackInfoAlbum = metadata.album;
            screen.trackInfoYear = metadata.year;
        } else {
            screen.trackInfoArtist = "";
            screen.trackInfoAlbum = "";
            screen.trackInfoYear = "";
        }
        // The shoutcast field is blanked on every call, whatever the metadata holds.
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.description;
        screen.updateTrackInfoViews();
        screen.showingTrackInfo = true;
        // Here pending state is cleared after the views are refreshed, while the unreadable-tags
        // callback clears it first.
        screen.clearPendingState();
        screen.showDialog(2);
    }

}
