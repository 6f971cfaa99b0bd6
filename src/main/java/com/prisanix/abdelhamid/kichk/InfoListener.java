package com.prisanix.abdelhamid.kichk;

/**
 * Told on the UI thread the tags a track info task read, unless the task was cancelled.
 */
interface InfoListener {
    void onTrackInfo(TrackInfo info);
}
