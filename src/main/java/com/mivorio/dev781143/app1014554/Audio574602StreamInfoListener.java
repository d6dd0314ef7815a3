/*
 * Passes stream info for the item to the screen's showTrackInfo, and on an error remembers the url
 * that failed.
 */
package com.mivorio.dev781143.app1014554;

final class Audio574602StreamInfoListener
        implements TrackInfoRequest.Listener {
    final Audio574602 screen;
    final AudioItem item;

    Audio574602StreamInfoListener(Audio574602 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo trackInfo) {
        screen.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two error codes store url in lastFailedStreamUrl. Any other code returns with
        // the screen unchanged.
        if (code != TrackInfoRequest.ERROR_UNREADABLE && code != TrackInfoRequest.ERROR_UNREACHABLE) {
            return;
        } else {
            screen.lastFailedStreamUrl = url;
            return;
        }
    }

}
