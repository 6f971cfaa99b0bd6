package com.prisanix.abdelhamid.kichk;

final class Audio71563_StreamInfoCallback
        implements MetadataListener
{

  final AudioItem item;
  final Audio71563 owner;

  Audio71563_StreamInfoCallback(Audio71563 paramAudio71563, AudioItem paramAudioItem)
  {
    this.owner = paramAudio71563;
    this.item = paramAudioItem;
  }

  /**
   * Dialog 3 is removed first and dialog 2 shown last, after every trackInfo field has been
   * filled.
   */
  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoLoadTask = null; this.owner.trackInfoItem = null;

    // Compared by identity with the shared empty instance. Null or empty info shows only the item
    // title and a blank stream text.
    if ((paramStreamInfo != null) && (paramStreamInfo != StreamInfo.empty()))
    {
      String str1 = System.getProperty("line.separator");

      // A non-empty song title goes after a blank line, giving "title", separator, separator,
      // "song".
      if (paramStreamInfo.getSongTitle().length() > 0)
        this.owner.trackInfoTitle = (this.item.getTitle() + str1 + str1 + paramStreamInfo.getSongTitle());
      else {
        this.owner.trackInfoTitle = this.item.getTitle();
      }

      StringBuilder localStringBuilder = new StringBuilder();

      // Any non-zero stream status counts as online.
      String str2 = paramStreamInfo.getStatus() != 0 ? this.owner.getString(R.string.metadata_status_online)
              : this.owner.getString(R.string.metadata_status_offline);

      localStringBuilder.append(str2).append(str1);

      Audio71563 localAudio715631 = this.owner;

      // The second format argument is the unique-listener count.
      Object[] metadataCurrentListenersMaxListenersArgs = new Object[2];
      metadataCurrentListenersMaxListenersArgs[0] = Integer.valueOf(paramStreamInfo.getCurrentListeners());
      metadataCurrentListenersMaxListenersArgs[1] = Integer.valueOf(paramStreamInfo.getUniqueListeners());

      localStringBuilder.append(localAudio715631.getString(R.string.metadata_current_listeners, metadataCurrentListenersMaxListenersArgs)).append(str1);

      Audio71563 localAudio715632 = this.owner;

      localStringBuilder.append(localAudio715632.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramStreamInfo.getPeakListeners()) })).append(str1);

      Audio71563 localAudio715633 = this.owner;

      localStringBuilder.append(localAudio715633.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramStreamInfo.getMaxListeners()) })).append(str1);

      Audio71563 localAudio715634 = this.owner;

      localStringBuilder.append(localAudio715634.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramStreamInfo.getBitrate()) }));

      this.owner.trackInfoShoutcast = localStringBuilder.toString();
    }
    else {
      this.owner.trackInfoTitle = this.item.getTitle();
      this.owner.trackInfoShoutcast = "";
    }
    // Artist, album and year are cleared on both paths; only the title, the details and the stream
    // text differ.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoDescription = this.item.getDetails();

    this.owner.showingTrackInfo = true;
    this.owner.trackInfoScrollY = 0;

    this.owner.showDialog(2);
  }
}
