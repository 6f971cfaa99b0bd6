package com.prisanix.abdelhamid.kichk;

/**
 * Told on the UI thread what a live stream's server reported, unless the task was cancelled.
 */
interface MetadataListener {
    void onStreamInfo(StreamInfo info);
}
