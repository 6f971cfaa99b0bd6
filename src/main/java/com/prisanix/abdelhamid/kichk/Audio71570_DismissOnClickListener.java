/*
 * Clears the owning Audio71570's showingTrackInfo flag when a dialog button is clicked, the same
 * flag Audio71570_DismissOnCancelListener clears on a cancel.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.DialogInterface;

final class Audio71570_DismissOnClickListener implements DialogInterface.OnClickListener {
  final Audio71570 owner;

  Audio71570_DismissOnClickListener(Audio71570 owner) {
    this.owner = owner;
  }

  /**
   * Any button clears the flag; which is ignored.
   */
  public final void onClick(DialogInterface dialog, int which) {
    this.owner.showingTrackInfo = false;
  }
}
