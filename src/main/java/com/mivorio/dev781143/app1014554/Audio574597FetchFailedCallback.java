/*
 * When run, removes dialog 3 from the screen and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev781143.app1014554;

import android.widget.Toast;

final class Audio574597FetchFailedCallback implements Runnable
{
    final Audio574597 screen;
    
    Audio574597FetchFailedCallback(final Audio574597 screen) {
        this.screen = screen;
    }
    
    @Override
    public final void run() {
        this.screen.removeDialog(3);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
