/*
 * Repeats a caller's Runnable on the main thread. start() posts a loop to a main-looper Handler
 * and the loop posts itself again after each tick; stop() removes the pending post. The running
 * flag keeps a second start() from adding a second loop.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(); starting it while
 * it runs changes nothing.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes 500 ms after start(), not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
