package com.prisanix.abdelhamid.kichk;

import android.view.View;

final class Audio71564_BlinkRunnable
        implements Runnable {
    final Audio71564 activity;

    Audio71564_BlinkRunnable(Audio71564 activity) {
        this.activity = activity;
    }

    /**
     * Each run shows the view if resumedFromStop is set and hides it otherwise, then inverts the
     * flag. A null view leaves the flag unchanged.
     */
    @Override
    public final void run() {
        boolean toggled = false;
        if (this.activity.timeCurrentView != null) {
            if (this.activity.resumedFromStop) {
                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            Audio71564 target = this.activity;
            if (!this.activity.resumedFromStop) {
                toggled = true;
            }
            target.resumedFromStop = toggled;
        }
    }
}
