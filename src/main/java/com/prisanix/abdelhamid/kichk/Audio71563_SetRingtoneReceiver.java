/*
 * Holds the given activity and sorts each broadcast by action into two branches, both empty, so no
 * broadcast changes the activity.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
 * unregistered in onStop.
 */
public class Audio71563_SetRingtoneReceiver extends BroadcastReceiver
{
	
	final Audio71563 activity;
	
	public Audio71563_SetRingtoneReceiver(Audio71563 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Calling equals on the literal means a null action matches nothing instead of throwing.
        if ("com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.prisanix.abdelhamid.kichk.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
