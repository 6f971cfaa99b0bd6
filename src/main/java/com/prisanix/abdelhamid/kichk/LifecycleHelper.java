package com.prisanix.abdelhamid.kichk;

import android.app.Activity;

/** What every screen does at the points of its lifecycle, and how one screen opens another. */
final class LifecycleHelper {
    /** A screen about to be opened starts the ad fallback chain from its first network again. */
    static void reset() {
        new AdFallbackManager().resetFallback();
    }

    static void launch(Activity fromActivity, IntentLauncher launcher) {
        launcher.run();
    }
}
