package com.prisanix.abdelhamid.kichk;

final class InfoCallback implements InfoListener {
  final Audio71570 owner;
  final AudioItem item;

  InfoCallback(Audio71570 audio71570, AudioItem audioItem) {
    this.owner = audio71570;
    this.item = audioItem;
  }

  /**
   * Removes dialog 3, fills the track info fields from info, and shows dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.owner.removeDialog(3);
    Audio71570.access$4400(this.owner);
    this.owner.trackInfoTitle = this.item.getTitle();
    // A null info clears artist, album and year so no previous item's values remain.
    if (info != null) {
      this.owner.trackInfoArtist = info.getArtist();
      this.owner.trackInfoAlbum = info.getAlbum();
      this.owner.trackInfoYear = info.getYear();
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoPath = this.item.getPath();
    Audio71570.access$4800(this.owner);
    this.owner.showingTrackInfo = true;
    Audio71570.access$5100(this.owner);
    this.owner.showDialog(2);
  }
}
