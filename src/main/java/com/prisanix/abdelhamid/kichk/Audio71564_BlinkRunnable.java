package com.prisanix.abdelhamid.kichk;

import android.view.View;

final class Audio71564_BlinkRunnable
        implements Runnable {
    final Audio71564 activity;

    Audio71564_BlinkRunnable(Audio71564 activity) {
        this.activity = activity;
    }

    /**
     * Each run shows the view if blinkOn is set and hides it otherwise, then inverts the
     * flag. A null view leaves the flag unchanged.
     */
    @Override
    public final void run() {
        if (this.activity.timeCurrentView != null) {
            if (this.activity.blinkOn) {
                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkOn = !this.activity.blinkOn;
        }
    }
}
