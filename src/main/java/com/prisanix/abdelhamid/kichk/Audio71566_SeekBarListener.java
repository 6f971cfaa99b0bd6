/*
 * Turns user drags on the seek bar into seeks on the playback service and updates the shown time.
 * Progress changes not made by the user, such as setProgress calls, are ignored.
 */
package com.prisanix.abdelhamid.kichk;

import android.widget.SeekBar;

final class Audio71566_SeekBarListener implements SeekBar.OnSeekBarChangeListener {
   final Audio71566 activity;

   Audio71566_SeekBarListener(Audio71566 activity) {
      this.activity = activity;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if(fromUser) {
         if(this.activity.audioService != null) {
            // The time text follows the drag even when isPlaylistPlaying is false and no seek
            // happens.
            if(this.activity.isPlaylistPlaying()) {
               this.activity.audioService.seekTo(progress);
            }

            this.activity.setCurrentTimeText(TimeFormatter.format(progress));
         }
      }

   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
