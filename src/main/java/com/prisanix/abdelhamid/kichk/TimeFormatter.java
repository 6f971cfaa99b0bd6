package com.prisanix.abdelhamid.kichk;

/** Formats a track position or length in milliseconds as m:ss; minutes go past 59 rather than adding hours. */
final class TimeFormatter {
    static String format(int ms) {
        int seconds = ms / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
