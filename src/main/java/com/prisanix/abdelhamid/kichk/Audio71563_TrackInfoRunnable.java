/*
 * Opens dialog 2 for an item without any fetched data: it removes dialog 3, drops the pending load
 * task and item, and refills the shared trackInfo fields.
 */
package com.prisanix.abdelhamid.kichk;

/**
 * Shows the info dialog with only the item's title and description, and every other field empty.
 */
final class Audio71563_TrackInfoRunnable
        implements Runnable {
    final Audio71563 activity;
    final AudioItem item;

    Audio71563_TrackInfoRunnable(Audio71563 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoLoadTask = null; this.activity.trackInfoItem = null;
        // Zeroing trackInfoScrollY makes the scroll-restore runnable put the dialog back at its
        // top.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getSource();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
