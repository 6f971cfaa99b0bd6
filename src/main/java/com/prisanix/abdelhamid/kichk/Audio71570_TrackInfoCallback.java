/*
 * Fills the owner's track-info fields from a tag lookup result and shows dialog 2 after removing
 * dialog 3; a null result leaves artist, album and year blank. The title always comes from the
 * item, and the stream section is cleared.
 */
package com.prisanix.abdelhamid.kichk;

final class Audio71570_TrackInfoCallback implements InfoListener {
  final Audio71570 owner;
  final AudioItem item;

  Audio71570_TrackInfoCallback(Audio71570 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.getTitle();
    if (info != null) {
      // Values are copied exactly as the lookup returns them.
      this.owner.trackInfoArtist = info.getArtist();
      this.owner.trackInfoAlbum = info.getAlbum();
      this.owner.trackInfoYear = info.getYear();
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.getPath();
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.gettingTrackInfoItem = null;
    this.owner.showDialog(2);
  }
}
