package com.prisanix.abdelhamid.kichk;

/**
 * One entry of the audio cache. AudioCacheMap sets its fields; callers only read them.
 */
public final class CacheItem {

    String filePath = "";
    boolean complete;
    CacheState state = CacheState.NONE;
    int progress;

    /** An item for a URI with no entry. */
    static CacheItem empty() {
        return new CacheItem();
    }

    /** Whether the download of the entry's file is complete. */
    public boolean isComplete() {
        return complete;
    }

    public boolean isCached() { return isComplete(); }

    public CacheState getState() {
        return state;
    }
}
