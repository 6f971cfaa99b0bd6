package com.prisanix.abdelhamid.kichk;

/**
 * How a playlist is expanded: by the playlist manager's EXPAND job.
 */
enum ExpandMode {
    AUTOMATIC
}
