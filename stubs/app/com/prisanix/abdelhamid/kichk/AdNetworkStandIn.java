package com.prisanix.abdelhamid.kichk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in base for the ad network wrappers: ad services are not rebuilt here, so a network never
 * loads, is never ready and shows no ad; the lifecycle calls it inherits from AdNetwork do nothing.
 */
abstract class AdNetworkStandIn extends AdNetwork {
    @Override
    protected boolean loadInto(Activity activity, View adView) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    public boolean showInGroup(Activity activity, ViewGroup group, AdCallback callback) {
        return false;
    }

    @Override
    protected int getPriority() {
        return 0;
    }
}
