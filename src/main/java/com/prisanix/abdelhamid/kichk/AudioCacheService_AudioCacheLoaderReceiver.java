/*
 * Routes the cache loader's LOADED, CANCELLED and ERROR broadcasts back into the AudioCacheService
 * it was built with, acting only on the file that service is loading. A loaded map replaces the
 * service's cache and is re-broadcast. The load state is cleared after every outcome.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService_AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService_AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.prisanix.abdelhamid.kichk.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME");
            // A result for any file other than loadingFileName is dropped, so a late reply from an
            // earlier load cannot replace the cache or end the current load.
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.loadedFileName = filename;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.prisanix.abdelhamid.kichk.extra.AUDIO_CACHE");
                // A load already pending for this same file is now done, so it is cleared.
                if (filename.equals(service.pendingFileName)) {
                    service.pendingFileName = "";
                }
                // The new map gets its listener before broadcastLoaded runs, so later status
                // changes on it are reported.
                service.cache.setListener(new LoaderCacheListener(this));
                service.broadcastLoaded(filename);
                // The load state is cleared only after the broadcast.
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.prisanix.abdelhamid.kichk.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME");
            // As with LOADED, only the file being loaded counts.
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.prisanix.abdelhamid.kichk.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}
