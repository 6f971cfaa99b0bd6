package com.prisanix.abdelhamid.kichk;

import android.content.DialogInterface;

final class DialogClickListenerA implements DialogInterface.OnClickListener {
   final Audio71566 activity;

   DialogClickListenerA(Audio71566 activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // A button press does not fire onCancel, so the flag is also cleared here, paired with
      // DialogCancelListenerA.
      this.activity.showingTrackInfo = false;
   }
}
