/*
 * One self-reposting Runnable on a main-looper Handler does the timing, so the task always runs on
 * the main thread, whichever thread calls start or stop.
 */
package com.obtano.harishverma;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(); the screen uses it
 * to blink the current time while playback is paused.
 */
public class ProgressBlinker
{
    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            // Reposting after the task, from inside the tick, keeps the loop going. The first run
            // comes one interval after start, not at once.
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    };

    public ProgressBlinker(Runnable task)
    {
        this.task = task;
    }

    /** Starts the ticks; a second start restarts them rather than running two loops. */
    public void start()
    {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLISECS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
