/*
 * When the progress dialog is cancelled, this stops the running info task with interruption,
 * forgets the task and its pending item, and removes DIALOG_GETTING_TRACK_INFO. It does nothing
 * when no task exists.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.DialogInterface;

final class Audio71564_CancelTaskOnCancelListener
        implements DialogInterface.OnCancelListener {
    final Audio71564 activity;

    Audio71564_CancelTaskOnCancelListener(Audio71564 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            this.activity.infoTask = null;
            this.activity.pendingInfoItem = null;
            this.activity.removeDialog(Audio71564.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
