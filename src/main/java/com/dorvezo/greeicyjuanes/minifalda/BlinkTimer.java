/*
 * Repeats a task on the main thread every half second until stopped. The first run is posted at
 * once, and each run then schedules the next.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(). The audio screens
 * use it to blink the time label while playback is paused.
 */
public class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Rescheduling after the task means a slow task stretches the interval instead of
            // overlapping runs.
            handler.postDelayed(this, 500L);
        }
    };

    public BlinkTimer(final Runnable task) {
        this.task = task;
    }

    // A second start() restarts the cycle instead of running two of them.
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
