package com.prisanix.abdelhamid.kichk;

/**
 * Why a playlist moves to its next track: the user asked (MANUAL) or the track ended (AUTOMATIC).
 */
enum AdvanceType {
    MANUAL, AUTOMATIC
}
