package com.prisanix.abdelhamid.kichk;

final class Audio71563_BlinkRunnable
        implements Runnable
{
  final Audio71563 owner;

  Audio71563_BlinkRunnable(Audio71563 paramAudio71563)
  {
    this.owner = paramAudio71563;
  }

  /**
   * Each run flips autoplayPending, so successive runs alternate the view between shown and
   * hidden. It does not repost itself, and a null view leaves the flag unchanged.
   */
  @Override
  public final void run()
  {
    if (this.owner.currentTimeView != null) {
      // 0 = VISIBLE, 4 = INVISIBLE
      if (this.owner.autoplayPending)
        this.owner.currentTimeView.setVisibility(0);
      else {
        this.owner.currentTimeView.setVisibility(4);
      }
      Audio71563 localAudio71563 = this.owner;

      localAudio71563.autoplayPending = !localAudio71563.autoplayPending;
    }
  }
}
