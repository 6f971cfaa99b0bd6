package com.prisanix.abdelhamid.kichk;

/**
 * Shows dialog 2 with only the item's own title and subtitle; artist, album, year and stream
 * fields are blanked.
 */
final class ShowTrackInfoRunnableA implements Runnable {
   final Audio71566 activity;
   final AudioItem item;

   ShowTrackInfoRunnableA(Audio71566 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio71566.access$4400(this.activity);
      // Unlike the callbacks, this calls access$5100 before filling the fields and before setting
      // showingTrackInfo.
      Audio71566.access$5100(this.activity);
      this.activity.trackInfoTitle = this.item.getTitle();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoSubtitle = this.item.getSubtitle();
      Audio71566.access$4800(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
