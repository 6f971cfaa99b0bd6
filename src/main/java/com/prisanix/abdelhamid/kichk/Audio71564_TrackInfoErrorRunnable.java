/*
 * Removes the activity's getting-track-info dialog and then shows a long toast with the
 * unable-to-get-track-info message, in that order.
 */
package com.prisanix.abdelhamid.kichk;

import android.widget.Toast;

final class Audio71564_TrackInfoErrorRunnable
        implements Runnable {
    final Audio71564 activity;

    Audio71564_TrackInfoErrorRunnable(Audio71564 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio71564.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
