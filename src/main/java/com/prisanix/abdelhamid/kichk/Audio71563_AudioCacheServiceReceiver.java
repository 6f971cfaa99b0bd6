/*
 * A broadcast receiver that takes no action on any intent it gets and keeps an Audio71563
 * reference in its activity field.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71563_AudioCacheServiceReceiver extends BroadcastReceiver
{

	Audio71563 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}

}
