/*
 * Toggles the current-time view between visible and invisible on each run, so repeated posting
 * makes it blink; blinkOn holds the state applied next.
 */
package com.prisanix.abdelhamid.kichk;

import android.view.View;

final class Audio71570_BlinkRunnable implements Runnable {
  final Audio71570 owner;

  Audio71570_BlinkRunnable(Audio71570 owner) {
    this.owner = owner;
  }

  public final void run() {
    if (this.owner.currentTimeView != null) {
      if (this.owner.blinkOn) {
        this.owner.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        this.owner.currentTimeView.setVisibility(View.INVISIBLE);
      }
      this.owner.blinkOn = !this.owner.blinkOn;
    }
  }
}
