package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProgressIndicatorTest {
    @Test
    public void repeatsTheBlinkStepOncePerIntervalUntilStopped() {
        final int[] runs = {0};
        ProgressController blink = new ProgressController(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        blink.start();
        // A second start, as two receivers both give for a paused track, must not double the rate.
        blink.start();
        ShadowLooper.idleMainLooper(3 * ProgressIndicator.BLINK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        assertEquals(3, runs[0]);

        blink.stop();
        ShadowLooper.idleMainLooper(3 * ProgressIndicator.BLINK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        assertEquals(3, runs[0]);
    }
}
