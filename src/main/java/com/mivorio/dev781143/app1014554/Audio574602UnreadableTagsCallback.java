/*
 * Runnable that shows the item's title and description as the screen's track info, blanking the
 * other fields, refreshing the views, then closing dialog 3 and opening dialog 2.
 */
package com.mivorio.dev781143.app1014554;

final class Audio574602UnreadableTagsCallback
        implements Runnable {
    final Audio574602 screen;
    final AudioItem item;

    Audio574602UnreadableTagsCallback(Audio574602 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void run() {
        screen.removeDialog(3);
        screen.stopTitleBlink();
        screen.clearPendingState();
        screen.trackInfoTitle = item.title;
        // Only title and description come from the item; the other four fields are set to empty
        // strings, so values from a previous track are not kept.
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.description;
        screen.updateTrackInfoViews();
        screen.showingTrackInfo = true;
        screen.showDialog(2);
    }

}
