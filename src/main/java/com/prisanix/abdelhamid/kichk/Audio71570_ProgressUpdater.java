/*
 * Copies the audio service's playback position into the owner's seek bar and time label, then
 * reposts the owner's seekUpdater on the seek bar while playing, so the display refreshes about
 * once a second.
 */
package com.prisanix.abdelhamid.kichk;

final class Audio71570_ProgressUpdater implements Runnable {
  final Audio71570 owner;

  Audio71570_ProgressUpdater(Audio71570 owner) {
    this.owner = owner;
  }

  public final void run() {
    // Nothing runs and nothing is scheduled when either the service or the seek bar is null.
    if (this.owner.audioService != null) {
      if (this.owner.seekBar != null) {
        int position = this.owner.audioService.getPosition();
        // -1 means no position; the label then shows 0:00.
        if (position != -1) {
          this.owner.seekBar.setProgress(position);
          this.owner.setCurrentTimeText(TimeFormatter.format(position));
        } else {
          this.owner.seekBar.setProgress(position);
          this.owner.setCurrentTimeText("0:00");
        }
        // Reposts seekUpdater after 1000 ms only while playing; otherwise nothing is scheduled.
        if (this.owner.audioService.isPlaying()) {
          this.owner.seekBar.postDelayed(this.owner.seekUpdater, 1000);
          return;
        }
        return;
      }
    }
  }
}
