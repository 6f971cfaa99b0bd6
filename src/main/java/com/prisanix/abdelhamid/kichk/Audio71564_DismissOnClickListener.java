/*
 * Any button press clears showingTrackInfo, whichever button it was; the same flag reset happens
 * on cancel.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.DialogInterface;

final class Audio71564_DismissOnClickListener
        implements DialogInterface.OnClickListener {
    final Audio71564 activity;

    Audio71564_DismissOnClickListener(Audio71564 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
