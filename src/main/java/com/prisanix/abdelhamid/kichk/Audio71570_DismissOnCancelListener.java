/*
 * Cancelling the dialog clears showingTrackInfo, the flag the stream, tag and plain track-info
 * paths set before showing dialog 2.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.DialogInterface;

final class Audio71570_DismissOnCancelListener implements DialogInterface.OnCancelListener {
  final Audio71570 owner;

  Audio71570_DismissOnCancelListener(Audio71570 owner) {
    this.owner = owner;
  }

  public final void onCancel(DialogInterface dialog) {
    this.owner.showingTrackInfo = false;
  }
}
