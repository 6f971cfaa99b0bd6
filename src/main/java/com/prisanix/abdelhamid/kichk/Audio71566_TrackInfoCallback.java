package com.prisanix.abdelhamid.kichk;

/**
 * Fills the track info fields for an item, then removes dialog 3 and shows dialog 2. Artist, album
 * and year come from the looked-up info, or are empty when it is null, and the title and subtitle
 * come from the item.
 */
final class Audio71566_TrackInfoCallback implements InfoListener {
    final Audio71566 activity;
    final AudioItem item;

    Audio71566_TrackInfoCallback(Audio71566 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        if(info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The shoutcast text is always empty here, unlike in the stream callback, which fills it
        // from metadata.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getSubtitle();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
