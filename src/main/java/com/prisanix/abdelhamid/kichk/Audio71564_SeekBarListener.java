/*
 * Acts only on changes made by the user. Programmatic setProgress calls from the updater or
 * receiver arrive with fromUser false and do not seek. The time text follows the thumb, but the
 * service seeks only while it plays this playlist.
 */
package com.prisanix.abdelhamid.kichk;

import android.widget.SeekBar;

final class Audio71564_SeekBarListener
        implements SeekBar.OnSeekBarChangeListener {
    final Audio71564 activity;

    Audio71564_SeekBarListener(Audio71564 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if ((fromUser) && (this.activity.audioService != null)) {
            if (this.activity.isPlayingThisPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
    }
}
