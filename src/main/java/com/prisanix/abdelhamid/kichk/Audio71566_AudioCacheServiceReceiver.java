/*
 * A receiver for cache service broadcasts that holds an activity reference.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive ignores every broadcast.
 */
public class Audio71566_AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * No constructor sets this, so it stays null unless assigned.
	 */
	Audio71566 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
