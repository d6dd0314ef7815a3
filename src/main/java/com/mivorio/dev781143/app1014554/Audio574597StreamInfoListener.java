package com.mivorio.dev781143.app1014554;

final class Audio574597StreamInfoListener implements TrackInfoRequest.Listener {
    final Audio574597 this$0;
    final AudioItem val$item;
    
    Audio574597StreamInfoListener(final Audio574597 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final StreamInfo trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Codes -3 and -1 both store the text in lastBadHtml, with -3 falling through into -1.
        // Other codes are ignored.
        switch (n) {
            case -3: {
                this.this$0.lastBadHtml = s;
            }
            case -1: {
                this.this$0.lastBadHtml = s;
            }
            default: {
            }
        }
    }
}
