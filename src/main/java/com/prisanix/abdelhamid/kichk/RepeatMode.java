package com.prisanix.abdelhamid.kichk;

/**
 * What a playlist does at the end of a track or of the list.
 */
enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
