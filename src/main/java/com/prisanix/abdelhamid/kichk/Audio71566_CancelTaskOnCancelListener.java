/*
 * When the dialog is cancelled while a track info task exists, cancels the task with interruption,
 * clears the pending item and the task, and removes dialog 3.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.DialogInterface;

final class Audio71566_CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
   final Audio71566 activity;

   Audio71566_CancelTaskOnCancelListener(Audio71566 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if(this.activity.trackInfoTask != null) {
         this.activity.trackInfoTask.cancel(true);
         this.activity.gettingTrackInfoItem = null;
         this.activity.trackInfoTask = null;
         this.activity.removeDialog(3);
      }

   }
}
