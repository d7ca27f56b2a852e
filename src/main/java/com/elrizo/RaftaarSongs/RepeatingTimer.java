/*
 * Posts tick to the main looper; each tick runs the task and re-posts itself after 500 ms while
 * running stays true.
 */
package com.elrizo.RaftaarSongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
public class RepeatingTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        public void run() {
            // If stop() is called from inside task.run(), removeCallbacks runs before postDelayed
            // re-posts the tick. This check is what ends that re-posted tick.
            if(running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public RepeatingTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Without this guard a second start() would post another tick, running the task twice per
        // interval.
        if(!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
