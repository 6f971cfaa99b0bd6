package com.prisanix.abdelhamid.kichk;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks the elapsed time of a paused track: runs the step it is given on the main thread every
 * BLINK_INTERVAL_MS until stopped. The step flips the view once per run and does not repost
 * itself.
 */
class ProgressIndicator {
    static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    ProgressIndicator(final Runnable blinkStep) {
        repeat = new Runnable() {
            @Override
            public void run() {
                blinkStep.run();
                handler.postDelayed(this, BLINK_INTERVAL_MS);
            }
        };
    }

    /** Starting again while blinking restarts the interval rather than adding a second schedule. */
    void startBlinking() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, BLINK_INTERVAL_MS);
    }

    void stopBlinking() {
        handler.removeCallbacks(repeat);
    }
}
