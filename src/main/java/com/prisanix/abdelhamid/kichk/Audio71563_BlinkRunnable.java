package com.prisanix.abdelhamid.kichk;

import android.view.View;

final class Audio71563_BlinkRunnable
        implements Runnable
{
  final Audio71563 owner;

  Audio71563_BlinkRunnable(Audio71563 activity)
  {
    this.owner = activity;
  }

  /**
   * Each run flips blinkOn, so successive runs alternate the view between shown and
   * hidden. It does not repost itself, and a null view leaves the flag unchanged.
   */
  @Override
  public final void run()
  {
    if (this.owner.currentTimeView != null) {
      if (this.owner.blinkOn)
        this.owner.currentTimeView.setVisibility(View.VISIBLE);
      else {
        this.owner.currentTimeView.setVisibility(View.INVISIBLE);
      }

      this.owner.blinkOn = !this.owner.blinkOn;
    }
  }
}
