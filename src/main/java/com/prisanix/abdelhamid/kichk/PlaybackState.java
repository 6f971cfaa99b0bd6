package com.prisanix.abdelhamid.kichk;

/**
 * Player state; travels by name in broadcasts and preferences.
 */
enum PlaybackState {
    Stopped, Preparing, Playing, Paused
}
