/*
 * Keeps one self-reposting tick on a main-thread Handler; the running flag and removeCallbacks
 * together ensure that only one chain of ticks exists.
 */
package com.mivorio.dev609878.app582424;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(), e.g. to blink the
 * time label of a paused track. start() while running restarts the ticks.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick already taken off the queue when stop() ran sees running false and posts
            // nothing more.
            if (!running)
                return;
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(tick);
        running = true;
        // The first tick runs right away, and later ones every INTERVAL_MILLIS.
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
