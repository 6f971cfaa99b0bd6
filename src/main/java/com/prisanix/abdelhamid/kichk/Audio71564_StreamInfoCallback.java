/*
 * Turns stream statistics for one item into the activity's track-info fields and opens
 * DIALOG_TRACK_INFO. It first removes the progress dialog and forgets the pending item. Null or
 * empty stats give just the item title and an empty stats text. Otherwise the song title is
 * appended and a status block is built with an online or offline header followed by listener and
 * bitrate lines.
 */
package com.prisanix.abdelhamid.kichk;

final class Audio71564_StreamInfoCallback
        implements MetadataListener {
    final Audio71564 activity;

    final AudioItem item;

    Audio71564_StreamInfoCallback(Audio71564 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo stats) {
        StringBuilder status;
        this.activity.removeDialog(Audio71564.DIALOG_GETTING_TRACK_INFO);
        this.activity.pendingInfoItem = null;
        if ((stats == null) || (stats == StreamInfo.empty())) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                // For example, item title "Station" and song title "Tune" give "Station", a blank
                // line, then "Tune".
                this.activity.trackInfoTitle = (this.item.getTitle() + separator + separator + stats.getSongTitle());
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            // A non-zero status selects the online header. Both branches then append the same
            // current, peak and max listener lines and the bitrate line.
            if (stats.getStatus() != 0) {
                status = new StringBuilder().append(this.activity.getString(R.string.metadata_status_online)).append(separator);
                this.activity.trackInfoShoutcast = (status + this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stats.getCurrentListeners()), Integer.valueOf(stats.getUniqueListeners())}) + separator + this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stats.getPeakListeners())}) + separator + this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stats.getMaxListeners())}) + separator + this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stats.getBitrate())}));
            } else {
                status = new StringBuilder().append(this.activity.getString(R.string.metadata_status_offline)).append(separator);
                this.activity.trackInfoShoutcast = (status + this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stats.getCurrentListeners()), Integer.valueOf(stats.getUniqueListeners())}) + separator + this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stats.getPeakListeners())}) + separator + this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stats.getMaxListeners())}) + separator + this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stats.getBitrate())}));
            }
        }
        // Stream stats carry no artist, album or year, so these are blanked, and the description
        // is set to the item's source.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getSource();
        // Resetting the scroll value makes a scroll-restore runnable place the new dialog at the
        // top.
        this.activity.trackInfoScrollY = 0;
        // The dialog's dismiss and cancel listeners set this flag back to false.
        this.activity.showingTrackInfo = true;
        this.activity.infoTask = null;
        this.activity.showDialog(Audio71564.DIALOG_TRACK_INFO);
    }
}
