/*
 * Clears showingTrackInfo when the dialog is cancelled, for example by the back key, so the
 * activity no longer treats it as showing.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.DialogInterface;

final class Audio71566_DismissOnCancelListener implements DialogInterface.OnCancelListener {
   final Audio71566 activity;

   Audio71566_DismissOnCancelListener(Audio71566 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.activity.showingTrackInfo = false;
   }
}
