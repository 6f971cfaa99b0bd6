/*
 * Stores the bound AudioCacheService on the Audio71563 screen, sets cacheBound and asks the
 * service to load the screen's cache data file.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio71563_CacheServiceConnection
        implements ServiceConnection
{
  final Audio71563 owner;

  Audio71563_CacheServiceConnection(Audio71563 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    // The binder must be a ServiceBinder wrapping an AudioCacheService, or the casts throw.
    this.owner.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
    this.owner.cacheBound = true;
    this.owner.audioCacheService.requestLoad("Audio71563_cache.dat");
  }

  /**
   * Only the flag is cleared; the audioCacheService reference is kept.
   */
  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.owner.cacheBound = false;
  }
}
