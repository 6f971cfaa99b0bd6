/*
 * Routes the cache saver's SAVED, CANCELLED and ERROR broadcasts back into the AudioCacheService
 * it was built with, for the file that service is saving. Each outcome is re-broadcast and clears
 * the save state. Then it starts any load that was held back as pendingFileName while the save
 * ran, so a queued load follows a save whether or not the save succeeded.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService_AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService_AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.prisanix.abdelhamid.kichk.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String filename = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME");
            // Broadcasts about any file other than savingFileName are ignored, so they neither end
            // the save nor start the pending load.
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastSaved(filename);
                // The save state is cleared before loadCache is called.
                service.saving = false;
                service.savingFileName = "";
                // A null or empty pendingFileName means no load is waiting.
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    // The pending name is cleared only after loadCache has returned.
                    service.pendingFileName = "";
                }
            }
        } else if ("com.prisanix.abdelhamid.kichk.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("com.prisanix.abdelhamid.kichk.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME");
            // An error ends the save just as SAVED does, and also starts any pending load.
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
