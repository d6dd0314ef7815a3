package com.mivorio.dev781143.app1014554;

import android.widget.Toast;

final class Audio574602FetchFailedCallback
        implements Runnable {
    final Audio574602 outer;

    Audio574602FetchFailedCallback(Audio574602 audio574602) {
        this.outer = audio574602;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before reporting that no track info could be obtained.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
