/*
 * Turns user drags of the seek bar into seeks on the audio service and updates the time label to
 * match.
 */
package com.prisanix.abdelhamid.kichk;

import android.widget.SeekBar;

final class Audio71570_SeekBarListener implements SeekBar.OnSeekBarChangeListener {
  final Audio71570 owner;

  Audio71570_SeekBarListener(Audio71570 owner) {
    this.owner = owner;
  }

  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Progress set from code, where fromUser is false, is ignored, as is any change before the
    // service is bound.
    if (!fromUser || this.owner.audioService == null) {
      return;
    }
    if (this.owner.isPlayingPlaylist()) {
      this.owner.audioService.seekTo(progress);
    }
    this.owner.setCurrentTimeText(TimeFormatter.format(progress));
  }

  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  public final void onStopTrackingTouch(SeekBar seekBar) {
  }
}
