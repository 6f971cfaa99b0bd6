package com.prisanix.abdelhamid.kichk;

/**
 * Shows the info dialog with only the item's title and source, and every other field empty. Views
 * are updated here before the fields are set.
 */
final class TrackInfoRunnable
        implements Runnable {
    final Audio71563 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio71563 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio71563.resetTrackInfo(this.activity);
        Audio71563.updateTrackInfoViews(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoSource = this.item.getSource();
        Audio71563.bindTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
