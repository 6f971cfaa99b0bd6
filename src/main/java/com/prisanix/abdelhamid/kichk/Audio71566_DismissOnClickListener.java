package com.prisanix.abdelhamid.kichk;

import android.content.DialogInterface;

final class Audio71566_DismissOnClickListener implements DialogInterface.OnClickListener {
   final Audio71566 activity;

   Audio71566_DismissOnClickListener(Audio71566 activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // A button press does not fire onCancel, so the flag is also cleared here, paired with
      // Audio71566_DismissOnCancelListener.
      this.activity.showingTrackInfo = false;
   }
}
