/*
 * Copies one item's fetched metadata into the activity's trackInfo fields and opens dialog 2,
 * after removing dialog 3 and clearing the pending load task and item.
 */
package com.prisanix.abdelhamid.kichk;

/**
 * Fills the track info dialog from metadata fetched for one item. Title and description always come
 * from the item, not from the metadata.
 */
final class Audio71563_TrackInfoCallback
        implements InfoListener {
    final Audio71563 activity;

    final AudioItem item;

    Audio71563_TrackInfoCallback(Audio71563 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoLoadTask = null; this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result leaves artist, album and year as empty strings, so the dialog still opens.
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // These fields are shared with the stream callback, so the stream text is blanked here to
        // keep earlier stream details from showing.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getSource();
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
    }
}
