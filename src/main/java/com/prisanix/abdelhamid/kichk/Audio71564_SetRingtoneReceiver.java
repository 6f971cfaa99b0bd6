/*
 * Receives the ringtone service's broadcasts for the activity. Its handler only reads the action
 * and compares it with the two known action strings.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for RINGTONE_SET and ERROR; neither action changes activity state or views
 * here.
 */
@SuppressWarnings("unused")
public class Audio71564_SetRingtoneReceiver extends BroadcastReceiver {

    public Audio71564_SetRingtoneReceiver(Audio71564 activity) {
        super();
        this.activity = activity;
    }

    final Audio71564 activity;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The action may be null, and calling equals on the constant string keeps that case from
        // throwing.
        final String action = intent.getAction();

        if (!"com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.prisanix.abdelhamid.kichk.SetRingtoneService.ERROR".equals(action);
        }
    }
}
