package com.mivorio.dev781143.app1014554;

final class Audio574602UnreadableTagsCallback
        implements Runnable {
    final Audio574602 outer;
    final AudioItem item;

    Audio574602UnreadableTagsCallback(Audio574602 audio574602, AudioItem audioitem) {
        this.outer = audio574602;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTitleBlink();
        outer.clearPendingState();
        // This uses the same steps as the metadata path but has no metadata, so artist, album and
        // year stay blank.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
