/*
 * Shows dialog 2 with only the item's title and path, blanking artist, album, year and stream
 * details, after removing dialog 3 and clearing the pending lookup.
 */
package com.prisanix.abdelhamid.kichk;

final class Audio71570_TrackInfoRunnable implements Runnable {
  final Audio71570 owner;
  final AudioItem item;

  Audio71570_TrackInfoRunnable(Audio71570 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  public final void run() {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.gettingTrackInfoItem = null;
    this.owner.trackInfoTitle = this.item.getTitle();
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.getPath();
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
