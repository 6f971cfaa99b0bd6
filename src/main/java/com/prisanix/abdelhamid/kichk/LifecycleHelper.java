package com.prisanix.abdelhamid.kichk;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * What every screen does at the points of its lifecycle, and how one screen opens another. Start,
 * resume and pause reach the ad networks through AdFallbackManager; it has no hook for the other
 * points, so they have nothing to do.
 */
final class LifecycleHelper {
    /** A screen about to be opened starts the ad fallback chain from its first network again. */
    static void reset() {
        new AdFallbackManager().resetFallback();
    }

    static void launch(Activity fromActivity, IntentLauncher launcher) {
        launcher.run();
    }

    static void onCreate(Activity activity, LinearLayout contentLayout) {
    }

    static void onStart(Activity activity) {
        AdFallbackManager.onActivityStart(activity);
    }

    static void onResume(Activity activity) {
        AdFallbackManager.onActivityResume(activity);
    }

    static void onPause(Activity activity) {
        AdFallbackManager.onActivityPause(activity);
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onRestart() {
    }

    static void onBackPressed(Activity activity) {
    }
}
