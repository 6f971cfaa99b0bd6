/*
 * Restores the owner's saved vertical offset, trackInfoScrollY, on the given scroll view; the
 * horizontal offset is always set to 0.
 */
package com.prisanix.abdelhamid.kichk;

import android.widget.ScrollView;

final class Audio71569_ScrollToPositionRunnable implements Runnable {
  final Audio71569 owner;
  final ScrollView scrollView;

  Audio71569_ScrollToPositionRunnable(Audio71569 owner, ScrollView scrollView) {
    this.owner = owner;
    this.scrollView = scrollView;
  }

  public final void run() {
    this.scrollView.scrollTo(0, this.owner.trackInfoScrollY);
  }
}
