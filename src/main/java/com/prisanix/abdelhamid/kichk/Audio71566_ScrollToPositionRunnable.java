/*
 * Scrolls the given view to x 0 and the activity's trackInfoScrollY. The offset is read when the
 * runnable runs, not when it is built, so a later change is used.
 */
package com.prisanix.abdelhamid.kichk;

import android.widget.ScrollView;

final class Audio71566_ScrollToPositionRunnable implements Runnable {
   final Audio71566 activity;
   final ScrollView scrollView;

   Audio71566_ScrollToPositionRunnable(Audio71566 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
   }
}
