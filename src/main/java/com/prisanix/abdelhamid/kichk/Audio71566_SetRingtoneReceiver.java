/*
 * Tells the ringtone service's success broadcast from its error broadcast by action string; any
 * other action matches neither check.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71566_SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio71566 activity;
	
	public Audio71566_SetRingtoneReceiver(Audio71566 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		} else if ("com.prisanix.abdelhamid.kichk.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
