/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, marking the track-info
 * dialog as no longer shown.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.DialogInterface;

final class Audio71563_DismissOnCancelListener
        implements DialogInterface.OnCancelListener {
    final Audio71563 activity;

    Audio71563_DismissOnCancelListener(Audio71563 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
