/*
 * Finishes a track info lookup. When metadata arrives, it closes the progress dialog, clears the
 * pending item, and copies artist, album and year into the activity's info fields. It then opens
 * the info dialog.
 */
package com.prisanix.abdelhamid.kichk;

/**
 * Fills the track info dialog from metadata fetched for one item. Title and source always come
 * from the item, never from the metadata.
 */
final class Audio71564_TrackInfoCallback
        implements InfoListener {
    final Audio71564 activity;

    final AudioItem item;

    Audio71564_TrackInfoCallback(Audio71564 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(Audio71564.DIALOG_GETTING_TRACK_INFO);
        this.activity.pendingInfoItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result gives empty strings rather than nulls, so the dialog can show the fields
        // without null checks.
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getSource();
        // Zero makes the scroll runnable open the new dialog at the top, not at a previous track's
        // offset.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Once this is cleared, the cancel listener for the progress dialog does nothing.
        this.activity.infoTask = null;
        this.activity.showDialog(Audio71564.DIALOG_TRACK_INFO);
    }
}
