package com.mivorio.dev781143.app1014554;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
