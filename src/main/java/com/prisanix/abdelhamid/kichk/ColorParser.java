package com.prisanix.abdelhamid.kichk;

import android.graphics.Color;

/** Parses "#rrggbb" / "#aarrggbb" and colour names; bad input throws IllegalArgumentException. */
final class ColorParser {
    static int parseColor(String color) {
        return Color.parseColor(color);
    }

    static int parse(String color) { return parseColor(color); }
}
