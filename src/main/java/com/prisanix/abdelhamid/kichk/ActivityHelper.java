package com.prisanix.abdelhamid.kichk;

import android.app.Activity;

/** The last step of a screen's onCreate; the screens set up everything they need themselves. */
final class ActivityHelper {
    static void init(Activity activity) {
    }
}
