/*
 * Pushes the service's playback position to the seek bar and time label, then reposts the owner's
 * positionUpdater one second later while playing, so the loop stops by itself once playback halts.
 */
package com.prisanix.abdelhamid.kichk;

final class Audio71563_ProgressUpdater
        implements Runnable
{
  final Audio71563 owner;

  Audio71563_ProgressUpdater(Audio71563 activity)
  {
    this.owner = activity;
  }

  /**
   * Nothing happens without a service or without a seek bar.
   */
  @Override
  public final void run()
  {
    if (this.owner.audioService != null)
    {
      if (this.owner.seekBar != null) {
        int position = this.owner.audioService.getPosition();

        // A position of -1 still goes to the bar, but the label shows 0:00.
        if (position != -1)
        {
          this.owner.seekBar.setProgress(position);

          this.owner.setCurrentTime(TimeFormatter.format(position));
        }
        else {
          this.owner.seekBar.setProgress(position);

          this.owner.setCurrentTime("0:00");
        }

        if (this.owner.audioService.isPlaying())
          this.owner.seekBar.postDelayed(this.owner.positionUpdater, 1000L);
      }
    }
  }
}
