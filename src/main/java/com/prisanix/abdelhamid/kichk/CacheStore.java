package com.prisanix.abdelhamid.kichk;

/**
 * The audio cache as AudioCacheService offers it: one entry per source URI, with the path of its
 * downloaded file, whether that download is complete, its CacheState and a saved progress.
 */
public interface CacheStore {

    CacheItem getItem(String uri);

    /** The directory the downloaded files go to. */
    String getCachePath();

    boolean hasEntry(String uri);

    /** The path of the entry's file, or "" when there is none. */
    String getTargetPath(String uri);

    /** Whether the entry's download is complete. */
    boolean isCached(String uri);

    void setListener(CacheListener listener);

    CacheState getStatus(String uri);

    void setProgress(String uri, int progress);

    /** Creates the entry when it is missing. */
    void setStatus(String uri, CacheState status);

    void setFilePath(String uri, String filePath);

    void setComplete(String uri, boolean complete);

    /** The last segment of a path or URI. */
    String getFileName(String fullPath);

    void updateItem(String uri, int progress, CacheState status);

    /** A path in the cache directory for the file downloaded from uri. */
    String createTargetPath(String uri);
}
