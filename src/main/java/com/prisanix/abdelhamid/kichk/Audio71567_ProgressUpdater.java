/*
 * Copies the audio service's playback position into the activity's seek bar and time label, and
 * reposts the activity's seekUpdater while playback continues; nothing happens until both the
 * service and the seek bar exist.
 */
package com.prisanix.abdelhamid.kichk;

final class Audio71567_ProgressUpdater implements Runnable {
    final Audio71567 activity;

    Audio71567_ProgressUpdater(Audio71567 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(this.activity.audioService != null) {
            if(this.activity.seekBar != null) {
                int position = this.activity.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the label then shows 0:00
                // instead of a formatted time.
                if(position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText("0:00");
                }

                // keep updating once per second while playing
                if(this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
                }
            }
        }

    }
}
