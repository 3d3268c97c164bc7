package net.bravenix.pml.offlinemp3vol1;

import android.os.Handler;

/**
 * Runs a task on a steady beat on the thread that created the timer, from start() until stop().
 */
public class BlinkTimer
{
    private static final long BEAT_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;
    private final Runnable tick = new Runnable()
    {
        public void run()
        {
            task.run();
            handler.postDelayed( this, BEAT_MILLIS );
        }
    };

    public BlinkTimer( Runnable task )
    {
        this.task = task;
    }

    /**
     * Starts the beat; calling it while running restarts the beat instead of adding a second one.
     */
    public void start()
    {
        handler.removeCallbacks( tick );
        handler.postDelayed( tick, BEAT_MILLIS );
    }

    public void stop()
    {
        handler.removeCallbacks( tick );
    }
}
