package com.mivorio.dev781143.app1014554;

final class Audio574602MetadataListener
        implements TrackMetadataListener {
    final Audio574602 outer;
    final AudioItem item;

    Audio574602MetadataListener(Audio574602 audio574602, AudioItem audioitem) {
        this.outer = audio574602;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.stopTitleBlink();
        outer.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are blanked. Title and description always come
        // from the item itself.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.clearPendingState();
        // Pending state is cleared and the fields are filled before the dialog is shown.
        outer.showDialog(2);
    }

}
