package com.prisanix.abdelhamid.kichk;

/**
 * The type of a track, named in the screens' track-types arrays: an asset in the playlist's
 * folder, a remote file, a live stream, or a podcast feed (RSS 2.0) that expanding turns into
 * its episodes.
 */
enum Media {
    ASSET, FILE, STREAM, FEED;

    boolean isLiveStream() {
        return this == STREAM;
    }

    /**
     * True when the track is there without a download.
     */
    boolean isAvailable() {
        return this == ASSET;
    }
}
