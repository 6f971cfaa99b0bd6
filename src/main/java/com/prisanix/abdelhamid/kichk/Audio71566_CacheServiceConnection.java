/*
 * Stores the bound cache service, sets cacheBound and asks the service to load
 * Audio71566_cache.dat. Disconnection clears only cacheBound.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio71566_CacheServiceConnection implements ServiceConnection {
    final Audio71566 activity;

    Audio71566_CacheServiceConnection(Audio71566 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        // cacheBound is set before requestLoad, so it is already true while the cache file loads.
        this.activity.cacheBound = true;
        this.activity.audioCacheService.requestLoad("Audio71566_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // audioCacheService keeps its reference after disconnection, so a null check on it still
        // finds the old service.
        this.activity.cacheBound = false;
    }
}
