/*
 * Turns stream metadata for one audio item into the owner's track-info fields and shows dialog 2,
 * after removing dialog 3 and clearing trackInfoTask and gettingTrackInfoItem. A null result or
 * StreamInfo.empty() keeps just the item's title and an empty stream section; on both paths the
 * description is the item's path.
 */
package com.prisanix.abdelhamid.kichk;

final class Audio71570_StreamInfoCallback implements MetadataListener {
  final Audio71570 owner;
  final AudioItem item;

  Audio71570_StreamInfoCallback(Audio71570 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
      this.owner.trackInfoTitle = this.item.getTitle();
      this.owner.trackInfoShoutcast = "";
    } else {
      String separator = System.getProperty("line.separator");
      if (streamInfo.getSongTitle().length() > 0) {
        // Example: item title "Radio" and song "Intro" give Radio, a blank line, then Intro,
        // because the separator is appended twice.
        this.owner.trackInfoTitle = this.item.getTitle() + separator + separator + streamInfo.getSongTitle();
      } else {
        this.owner.trackInfoTitle = this.item.getTitle();
      }
      Object[] listenerCounts = new Object[]{Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())};
      // Five separator-joined lines: online for any non-zero status, else offline, then current
      // and unique listeners in one string, then peak, maximum and bitrate.
      this.owner.trackInfoShoutcast =
          new StringBuilder()
              .append((streamInfo.getStatus() != 0 ? this.owner.getString(R.string.metadata_status_online) : this.owner.getString(R.string.metadata_status_offline)))
              .append(separator)
              .append(this.owner.getString(R.string.metadata_current_listeners, listenerCounts))
              .append(separator)
              .append(this.owner.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.getPeakListeners())))
              .append(separator)
              .append(this.owner.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.getMaxListeners())))
              .append(separator)
              .append(this.owner.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.getBitrate())))
              .toString();
    }
    // Artist, album and year are always blank here, whatever the stream reports.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoDescription = this.item.getPath();
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.gettingTrackInfoItem = null;
    this.owner.showDialog(2);
  }
}
