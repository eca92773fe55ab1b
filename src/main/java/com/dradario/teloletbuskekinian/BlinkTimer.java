package com.dradario.teloletbuskekinian;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every half second between start() and stop(). */
final class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Does nothing when already running. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
