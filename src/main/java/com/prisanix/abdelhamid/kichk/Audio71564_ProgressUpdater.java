/*
 * Copies the service's playback position into the seek bar and time text, then re-posts
 * activity.progressRunnable on the seek bar after 1000 ms while the service is playing. The loop
 * ends by itself once playback stops, the service is unbound or the seek bar is null.
 */
package com.prisanix.abdelhamid.kichk;

final class Audio71564_ProgressUpdater
        implements Runnable {
    final Audio71564 activity;

    Audio71564_ProgressUpdater(Audio71564 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.audioService == null) {
            return;
        }
        if (this.activity.seekBar != null) {
            int position = this.activity.audioService.getPosition();
            // A position of -1 shows "0:00". The SeekBar clamps the negative progress to its
            // minimum.
            if (position != -1) {
                this.activity.seekBar.setProgress(position);
                this.activity.setCurrentTimeText(TimeFormatter.format(position));
            } else {
                this.activity.seekBar.setProgress(position);
                this.activity.setCurrentTimeText("0:00");
            }
            if (this.activity.audioService.isPlaying()) {
                this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000L);
            }
            return;
        }
    }
}
