package com.prisanix.abdelhamid.kichk;

/**
 * Order in which a playlist is played.
 */
enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
