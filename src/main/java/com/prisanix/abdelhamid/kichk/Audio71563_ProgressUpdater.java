package com.prisanix.abdelhamid.kichk;

final class Audio71563_ProgressUpdater
        implements Runnable
{
  final Audio71563 owner;

  Audio71563_ProgressUpdater(Audio71563 paramAudio71563)
  {
    this.owner = paramAudio71563;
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
        int i = this.owner.audioService.getCurrentPosition();

        // A position of -1 still sets the bar to -1, but the label shows "0:00".
        if (i != -1)
        {
          this.owner.seekBar.setProgress(i);

          Audio71563 localAudio715631 = this.owner;

          localAudio715631.setCurrentTime(TimeFormatter.format(i));
        }
        else {
          this.owner.seekBar.setProgress(i);

          Audio71563 localAudio715632 = this.owner;
          localAudio715632.setCurrentTime("0:00");
        }

        // Reposts owner.positionUpdater every 1000 ms only while playing, so updates stop once
        // playback stops.
        if (this.owner.audioService.isPlaying())
          this.owner.seekBar.postDelayed(this.owner.positionUpdater, 1000L);
      }
    }
  }
}
