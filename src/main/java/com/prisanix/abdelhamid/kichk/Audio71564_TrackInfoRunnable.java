package com.prisanix.abdelhamid.kichk;

/**
 * Shows the info dialog with only the item's title and source, and every other field empty. The
 * lookup state is cleared here before the fields are set.
 */
final class Audio71564_TrackInfoRunnable
        implements Runnable {
    final Audio71564 activity;

    final AudioItem item;

    Audio71564_TrackInfoRunnable(Audio71564 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio71564.DIALOG_GETTING_TRACK_INFO);
        this.activity.pendingInfoItem = null;
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getSource();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio71564.DIALOG_TRACK_INFO);
    }
}
