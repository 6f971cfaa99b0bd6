/*
 * Cancelling the dialog it is attached to stops the track-info load task and resets the track-info
 * state.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.DialogInterface;

final class Audio71563_CancelTaskOnCancelListener
        implements DialogInterface.OnCancelListener {
    final Audio71563 activity;

    Audio71563_CancelTaskOnCancelListener(Audio71563 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Without a running task nothing is reset, and dialog 3 stays as it is.
        if (this.activity.trackInfoLoadTask != null) {
            this.activity.trackInfoLoadTask.cancel(true);
            this.activity.trackInfoScrollY = 0;
            this.activity.trackInfoLoadTask = null; this.activity.trackInfoItem = null;
            this.activity.removeDialog(3);
        }
    }
}
