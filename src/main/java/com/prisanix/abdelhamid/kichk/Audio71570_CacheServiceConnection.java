/*
 * Stores the bound cache service on the owner, marks it bound and asks it to load this activity's
 * cache file; disconnection clears only the bound flag and leaves the service reference set.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio71570_CacheServiceConnection implements ServiceConnection {
  final Audio71570 owner;

  Audio71570_CacheServiceConnection(Audio71570 owner) {
    this.owner = owner;
  }

  public final void onServiceConnected(ComponentName name, IBinder service) {
    this.owner.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    this.owner.cacheBound = true;
    this.owner.audioCacheService.requestLoad("Audio71570_cache.dat");
  }

  public final void onServiceDisconnected(ComponentName name) {
    this.owner.cacheBound = false;
  }
}
