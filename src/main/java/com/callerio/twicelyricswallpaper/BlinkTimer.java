/*
 * Repeats a task on the main looper every 500 ms while running, using a runnable that posts itself
 * again after each run. start posts the first tick and stop removes the queued one and clears the
 * flag, which ends the chain.
 */
package com.callerio.twicelyricswallpaper;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start() until stop(); the player uses it
 * to blink the time label while paused.
 */
final class BlinkTimer {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starting a running timer keeps its rhythm. */
    void start() {
        if (!running) {
            running = true;
            // The first run comes a full interval after start, e.g. starting at 0 runs the task at
            // 500 ms, 1000 ms and so on.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        // Removing the queued tick means no run follows stop.
        handler.removeCallbacks(tick);
    }
}
