/*
 * Turns user drags on the seek bar into seeks and time label updates; touch start and stop are
 * ignored.
 */
package com.prisanix.abdelhamid.kichk;

import android.widget.SeekBar;

final class Audio71563_SeekBarListener
        implements SeekBar.OnSeekBarChangeListener {
    final Audio71563 activity;

    Audio71563_SeekBarListener(Audio71563 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Calls from setProgress in code have fromUser false, so position updates from the service
        // never echo back as seeks.
        if ((fromUser) && (this.activity.audioService != null)) {
            if (this.activity.isPlaylistPlaying()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
    }
}
