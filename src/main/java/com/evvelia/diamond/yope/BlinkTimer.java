/*
 * Repeats a callback on the main looper every PERIOD_MILLIS until stopped. start posts the first
 * beat, each beat runs the tick and then posts itself again, and stop removes any beat still
 * pending.
 */
package com.evvelia.diamond.yope;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped. Starting it twice keeps one
 * beat.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Only start reads this flag; the beat itself never checks it.
     */
    private boolean running;

    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(beat, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(beat);
    }
}
