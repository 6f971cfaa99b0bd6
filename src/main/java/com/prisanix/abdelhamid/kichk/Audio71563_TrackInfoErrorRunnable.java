/*
 * Removes the activity's dialog with id 3 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.prisanix.abdelhamid.kichk;

import android.widget.Toast;

final class Audio71563_TrackInfoErrorRunnable
        implements Runnable {
    final Audio71563 activity;

    Audio71563_TrackInfoErrorRunnable(Audio71563 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
