/*
 * Receives stream metadata for one item, fills the activity's track-info fields from it and shows
 * dialog 2; it also ends the pending load by removing dialog 3 and clearing the load task, as the
 * cancel listener does.
 */
package com.prisanix.abdelhamid.kichk;

final class Audio71563_StreamInfoCallback
        implements MetadataListener
{

  final AudioItem item;
  final Audio71563 owner;

  Audio71563_StreamInfoCallback(Audio71563 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoLoadTask = null; this.owner.trackInfoItem = null;

    // Missing or empty info shows only the item's title and no stream block; the check against
    // StreamInfo.empty() is by reference.
    if ((info != null) && (info != StreamInfo.empty()))
    {
      String separator = System.getProperty("line.separator");

      // With a song title, the title becomes the item title, a blank line, then the song title.
      if (info.getSongTitle().length() > 0)
        this.owner.trackInfoTitle = (this.item.getTitle() + separator + separator + info.getSongTitle());
      else {
        this.owner.trackInfoTitle = this.item.getTitle();
      }

      StringBuilder builder = new StringBuilder();

      // Any nonzero status reads as online.
      String status = info.getStatus() != 0 ? this.owner.getString(R.string.metadata_status_online)
              : this.owner.getString(R.string.metadata_status_offline);

      builder.append(status).append(separator);

      Object[] listenerArgs = new Object[2];
      listenerArgs[0] = Integer.valueOf(info.getCurrentListeners());
      listenerArgs[1] = Integer.valueOf(info.getUniqueListeners());

      builder.append(this.owner.getString(R.string.metadata_current_listeners, listenerArgs)).append(separator);

      builder.append(this.owner.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.getPeakListeners()) })).append(separator);

      builder.append(this.owner.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.getMaxListeners()) })).append(separator);

      builder.append(this.owner.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.getBitrate()) }));

      this.owner.trackInfoShoutcast = builder.toString();
    }
    else {
      this.owner.trackInfoTitle = this.item.getTitle();
      this.owner.trackInfoShoutcast = "";
    }
    // Artist, album and year are always blanked here, and the description comes from the item.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoDescription = this.item.getDetails();

    this.owner.showingTrackInfo = true;
    // The scroll offset is reset before the dialog is shown, so the next scroll restore goes to
    // the top.
    this.owner.trackInfoScrollY = 0;

    this.owner.showDialog(2);
  }
}
