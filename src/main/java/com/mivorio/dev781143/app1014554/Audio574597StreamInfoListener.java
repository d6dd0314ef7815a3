/*
 * Passes stream info for the item to the screen's showTrackInfo, and on an error remembers the url
 * that failed.
 */
package com.mivorio.dev781143.app1014554;

final class Audio574597StreamInfoListener implements TrackInfoRequest.Listener {
    final Audio574597 screen;
    final AudioItem item;
    
    Audio574597StreamInfoListener(final Audio574597 screen, final AudioItem item) {
        this.screen = screen;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final StreamInfo trackInfo) {
        this.screen.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Either of the two TrackInfoRequest error codes leaves url in lastFailedStreamUrl. Any
        // other code changes nothing on the screen.
        switch (code) {
            case TrackInfoRequest.ERROR_UNREADABLE: {
                this.screen.lastFailedStreamUrl = url;
            }
            case TrackInfoRequest.ERROR_UNREACHABLE: {
                this.screen.lastFailedStreamUrl = url;
            }
            default: {
            }
        }
    }
}
