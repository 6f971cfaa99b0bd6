package com.prisanix.abdelhamid.kichk;

import android.view.View;

/** Finds the view a network loads its ad into: the one tagged with the network's priority. */
final class AdViewLocator {
    static View findAdView(View root, int priority) {
        return root.findViewWithTag(priority);
    }
}
