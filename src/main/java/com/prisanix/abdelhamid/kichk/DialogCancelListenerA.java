package com.prisanix.abdelhamid.kichk;

import android.content.DialogInterface;

final class DialogCancelListenerA implements DialogInterface.OnCancelListener {
   final Audio71566 activity;

   DialogCancelListenerA(Audio71566 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // Cancelling and pressing the button must both clear this flag, or it stays true after the
      // dialog closes.
      this.activity.showingTrackInfo = false;
   }
}
