package com.mivorio.dev781143.app1014554;

final class Audio574602StreamInfoListener
        implements TrackInfoRequest.Listener {
    final Audio574602 outer;
    final AudioItem item;

    Audio574602StreamInfoListener(Audio574602 audio574602, AudioItem audioitem) {
        this.outer = audio574602;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(StreamInfo trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the response text; all other codes are ignored.
        if (i != -3 && i != -1) {
            return;
        } else {
            outer.lastBadHtml = s;
            return;
        }
    }

}
