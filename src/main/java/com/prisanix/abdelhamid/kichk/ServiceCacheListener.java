package com.prisanix.abdelhamid.kichk;

/**
 * Passes the status changes of AudioCacheService's cache on as its STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        service.broadcastStatusChange(uri, status);
    }
}
