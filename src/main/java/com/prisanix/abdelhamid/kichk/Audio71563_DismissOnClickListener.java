/*
 * Clears showingTrackInfo when any button of its dialog is pressed, whatever the which value, just
 * as the cancel listener does.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.DialogInterface;

final class Audio71563_DismissOnClickListener
        implements DialogInterface.OnClickListener {
    final Audio71563 activity;

    Audio71563_DismissOnClickListener(Audio71563 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
