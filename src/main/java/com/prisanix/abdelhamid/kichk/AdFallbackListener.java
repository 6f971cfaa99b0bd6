package com.prisanix.abdelhamid.kichk;

import android.app.Activity;
import android.view.View;

/** Told by an ad network when its ad loaded (reset) or failed (try the next network). */
interface AdFallbackListener {
    void resetFallback();

    void tryNextFallback(Activity activity, View adContainer);
}
