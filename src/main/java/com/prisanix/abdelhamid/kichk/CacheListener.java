package com.prisanix.abdelhamid.kichk;

/**
 * Told by the cache each time an entry's status changes.
 */
public interface CacheListener {

    void onStatusChanged(String uri, CacheState status);
}
