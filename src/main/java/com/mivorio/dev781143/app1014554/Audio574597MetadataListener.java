/*
 * Fills the screen's track-info fields, then refreshes the views and shows dialog 2. The title and
 * description come from the item, and the artist, album and year come from the metadata.
 */
package com.mivorio.dev781143.app1014554;

final class Audio574597MetadataListener implements TrackMetadataListener {
    final Audio574597 screen;
    final AudioItem item;
    
    Audio574597MetadataListener(final Audio574597 screen, final AudioItem item) {
        this.screen = screen;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.screen.removeDialog(3);
        this.screen.stopTitleBlink();
        this.screen.trackInfoTitle = this.item.title;
        // A null metadata blanks artist, album and year, which gives the same end state as
        // Audio574597UnreadableTagsCallback.
        if (metadata != null) {
            this.screen.trackInfoArtist = metadata.artist;
            this.screen.trackInfoAlbum = metadata.album;
            this.screen.trackInfoYear = metadata.year;
        }
        else {
            this.screen.trackInfoArtist = "";
            this.screen.trackInfoAlbum = "";
            this.screen.trackInfoYear = "";
        }
        // The shoutcast field is blanked on every call, whatever the metadata holds.
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        this.screen.updateTrackInfoViews();
        this.screen.showingTrackInfo = true;
        this.screen.clearPendingState();
        this.screen.showDialog(2);
    }
}
