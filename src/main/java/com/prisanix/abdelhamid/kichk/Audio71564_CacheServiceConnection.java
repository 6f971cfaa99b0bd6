/*
 * Stores the bound cache service on the activity, sets cacheBound, and asks the service to load
 * Audio71564_cache.dat. On disconnect it clears both, so code such as the cache refresh task sees
 * a null service and skips its work.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio71564_CacheServiceConnection
        implements ServiceConnection {
    final Audio71564 activity;

    Audio71564_CacheServiceConnection(Audio71564 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.activity.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
        this.activity.cacheBound = true;
        this.activity.audioCacheService.requestLoad("Audio71564_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.cacheBound = false;
        this.activity.audioCacheService = null;
    }
}
