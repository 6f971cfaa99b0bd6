package com.prisanix.abdelhamid.kichk;

/**
 * The listener of a cache map that AudioCacheLoader loaded: passes its status changes on as the
 * service's STATUS_CHANGE broadcast.
 */
final class LoaderCacheListener implements CacheListener {

    final AudioCacheService_AudioCacheLoaderReceiver receiver;

    LoaderCacheListener(AudioCacheService_AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        receiver.service.broadcastStatusChange(uri, status);
    }
}
