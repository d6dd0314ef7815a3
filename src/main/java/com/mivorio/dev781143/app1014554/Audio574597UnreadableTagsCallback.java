/*
 * Removes dialog 3, stops the title blink and clears pending state, then shows dialog 2 with only
 * the item's title and description.
 */
package com.mivorio.dev781143.app1014554;

final class Audio574597UnreadableTagsCallback implements Runnable {
    final Audio574597 screen;
    final AudioItem item;
    
    Audio574597UnreadableTagsCallback(final Audio574597 screen, final AudioItem item) {
        this.screen = screen;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.screen.removeDialog(3);
        this.screen.stopTitleBlink();
        this.screen.clearPendingState();
        // Artist, album, year and shoutcast are blanked because no tags were read. Every field is
        // set before updateTrackInfoViews runs.
        this.screen.trackInfoTitle = this.item.title;
        this.screen.trackInfoArtist = "";
        this.screen.trackInfoAlbum = "";
        this.screen.trackInfoYear = "";
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        this.screen.updateTrackInfoViews();
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(2);
    }
}
