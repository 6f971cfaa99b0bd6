package com.prisanix.abdelhamid.kichk;

/**
 * The state of one cache entry: its download, then its playback. It is saved and broadcast by
 * name().
 */
public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
}
