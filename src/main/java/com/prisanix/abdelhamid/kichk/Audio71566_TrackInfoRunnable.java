package com.prisanix.abdelhamid.kichk;

/**
 * Removes dialog 3, clears the task, then shows dialog 2 for an item. Only the item's title and
 * subtitle are shown; artist, album, year and shoutcast text are empty.
 */
final class Audio71566_TrackInfoRunnable implements Runnable {
   final Audio71566 activity;
   final AudioItem item;

   Audio71566_TrackInfoRunnable(Audio71566 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      // Unlike the callbacks, this clears gettingTrackInfoItem before filling the fields and before
      // setting showingTrackInfo.
      this.activity.gettingTrackInfoItem = null;
      this.activity.trackInfoTitle = this.item.getTitle();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getSubtitle();
      // The offset is reset to 0, so the scroll runnable places the dialog's content at the top.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
