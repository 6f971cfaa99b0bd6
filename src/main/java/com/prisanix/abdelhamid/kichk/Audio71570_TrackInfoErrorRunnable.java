/*
 * Removes the owner's dialog 3 and then shows a long toast saying the track info could not be got.
 */
package com.prisanix.abdelhamid.kichk;

import android.widget.Toast;

final class Audio71570_TrackInfoErrorRunnable implements Runnable {
  final Audio71570 owner;

  Audio71570_TrackInfoErrorRunnable(Audio71570 owner) {
    this.owner = owner;
  }

  public final void run() {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
