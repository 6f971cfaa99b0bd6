package com.prisanix.abdelhamid.kichk;

/**
 * How tracks are played.
 */
enum PlayerType {
    STREAM
}
