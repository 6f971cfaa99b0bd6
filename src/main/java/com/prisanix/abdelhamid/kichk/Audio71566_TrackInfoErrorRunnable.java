/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched. trackInfoTask and
 * gettingTrackInfoItem are left unchanged here.
 */
package com.prisanix.abdelhamid.kichk;

import android.widget.Toast;

final class Audio71566_TrackInfoErrorRunnable implements Runnable {
   final Audio71566 activity;

   Audio71566_TrackInfoErrorRunnable(Audio71566 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed before the toast is shown.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
