/*
 * Toggles the current-time view between visible and invisible on each run. Nothing happens while
 * the view is null, and the runnable never reposts itself.
 */
package com.prisanix.abdelhamid.kichk;

import android.view.View;

final class Audio71566_BlinkRunnable implements Runnable {
   final Audio71566 activity;

   Audio71566_BlinkRunnable(Audio71566 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if(this.activity.currentTimeView != null) {
         if(this.activity.blinkOn) {
            this.activity.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            // INVISIBLE keeps the view's space so neighbouring views don't shift.
            this.activity.currentTimeView.setVisibility(View.INVISIBLE);
         }

         // The flip comes after the view is set, so each run shows the state blinkOn held before
         // that run.
         this.activity.blinkOn = !this.activity.blinkOn;
      }
   }
}
