package com.mivorio.dev781143.app1014554;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class Blinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeat = new Runnable() {
        @Override
        public final void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * The first tick comes at once. Starting a running blinker changes nothing.
     */
    public final void start() {
        if (running) {
            return;
        }

        running = true;
        handler.post(repeat);
    }

    public final void stop() {
        running = false;
        handler.removeCallbacks(repeat);
    }
}
