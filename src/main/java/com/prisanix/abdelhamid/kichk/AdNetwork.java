package com.prisanix.abdelhamid.kichk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** One ad network, as AdFallbackManager keeps, forwards the activity lifecycle to and falls back from. */
abstract class AdNetwork {
    AdFallbackListener fallbackListener;
    boolean isFallback;

    void onStart(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }

    protected abstract boolean loadInto(Activity activity, View adView);

    protected abstract boolean isReady();

    public abstract boolean showInGroup(Activity activity, ViewGroup group, AdCallback callback);

    protected abstract int getPriority();
}
