package com.prisanix.abdelhamid.kichk;

/** Usage analytics: the app sends none, so there is nothing to start. */
final class AnalyticsHelper {
    static void init() {
    }
}
