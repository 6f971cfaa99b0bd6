package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive ignores every intent; Audio71564 registers only its other three receivers.
 */
@SuppressWarnings("unused")
public class Audio71564_AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio71564 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling in this activity
    }
}
