/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY. The value is read when the
 * runnable runs, not when it is built.
 */
package com.prisanix.abdelhamid.kichk;

import android.widget.ScrollView;

final class Audio71564_ScrollToPositionRunnable
        implements Runnable {
    final Audio71564 activity;
    final ScrollView scrollView;

    Audio71564_ScrollToPositionRunnable(Audio71564 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
