/*
 * Turns stream metadata fetched for one audio item into the activity's track-info fields and then
 * shows dialog 2, after removing dialog 3 and clearing trackInfoTask and gettingTrackInfoItem. A
 * null result or StreamInfo.empty() keeps only the item's title and leaves the stream section
 * empty.
 */
package com.prisanix.abdelhamid.kichk;

final class Audio71567_StreamInfoCallback implements MetadataListener {
    final Audio71567 activity;
    final AudioItem item;

    Audio71567_StreamInfoCallback(Audio71567 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        String separator;
        if(info != null && info != StreamInfo.empty()) {
            separator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song "Intro" give Radio, a blank line, then
                // Intro, because the separator is appended twice.
                this.activity.trackInfoTitle = this.item.getTitle() + separator + separator + info.getSongTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }

            String status;
            if(info.getStatus() != 0) {
                status = this.activity.getString(R.string.metadata_status_online);
            } else {
                status = this.activity.getString(R.string.metadata_status_offline);
            }

            // Five lines joined by the platform separator: any non-zero status reads as online,
            // then current and unique listeners in one formatted string, then peak, maximum and
            // bitrate.
            this.activity.trackInfoShoutcast = status + separator + this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())}) + separator + this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.getPeakListeners())}) + separator + this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.getMaxListeners())}) + separator + this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.getBitrate())});
        } else {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        }

        // Artist, album and year are always blank on this path, and the description comes from the
        // item's subtitle.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getSubtitle();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
