/*
 * When the dialog is cancelled during a track-info lookup, cancels the owner's task with
 * interruption allowed, clears the lookup state and removes dialog 3; with no task pending it does
 * nothing.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.DialogInterface;

final class Audio71570_CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
  final Audio71570 owner;

  Audio71570_CancelTaskOnCancelListener(Audio71570 owner) {
    this.owner = owner;
  }

  public final void onCancel(DialogInterface dialog) {
    if (this.owner.trackInfoTask != null) {
      this.owner.trackInfoTask.cancel(true);
      this.owner.gettingTrackInfoItem = null;
      this.owner.trackInfoTask = null;
      this.owner.removeDialog(3);
    }
  }
}
