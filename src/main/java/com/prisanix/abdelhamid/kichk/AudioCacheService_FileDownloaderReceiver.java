/*
 * Mirrors the file downloader's progress into the service's cache and re-broadcasts it. Each
 * broadcast names the source URI. An entry's status becomes DOWNLOADING, DOWNLOADED, CANCELLED or
 * ERROR. DOWNLOADING and DOWNLOADED carry the target path on. An error carries its message when
 * there is one. URIs with no cache entry are left alone.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService_FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService_FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.prisanix.abdelhamid.kichk.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI");
            // A missing or empty FROM_URI is ignored.
            if (fromUri != null && fromUri.length() > 0) {
                // setStatus creates a missing entry, so this check keeps downloads the cache has
                // no entry for from adding one.
                if (service.cache.hasEntry(fromUri)) {
                    final String toPath = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.TO_PATH");
                    service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }
        }
        if ("com.prisanix.abdelhamid.kichk.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.hasEntry(fromUri)) {
                    final String toPath = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.TO_PATH");
                    // The entry is marked complete before its status changes to DOWNLOADED, so it
                    // already reads as cached by then.
                    service.cache.setComplete(fromUri, true);
                    service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
                    // A missing AUTOPLAY extra counts as false.
                    final boolean autoplay = intent.getBooleanExtra("com.prisanix.abdelhamid.kichk.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
        } else if ("com.prisanix.abdelhamid.kichk.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.hasEntry(fromUri)) {
                    // A cancel only updates the entry's status; nothing is broadcast.
                    service.cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            }
        } else if ("com.prisanix.abdelhamid.kichk.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.hasEntry(fromUri)) {
                    service.cache.setStatus(fromUri, CacheState.ERROR);
                    String err = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.ERROR_MESSAGE");
                    // A null or empty ERROR_MESSAGE falls back to the plain error broadcast with
                    // no URI.
                    if (err != null && err.length() > 0) {
                        service.broadcastErrorMessage(fromUri, err);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }
}
