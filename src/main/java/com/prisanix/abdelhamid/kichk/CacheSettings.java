package com.prisanix.abdelhamid.kichk;

import android.os.Environment;

/**
 * When the audio cache may be used. Its files live on external storage (AudioCacheMap), so this
 * follows the state of that storage.
 */
public final class CacheSettings {

    /** External storage is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued items may be downloaded: the storage is available and has room left. */
    public static boolean isDownloadAllowed() {
        return isStorageAvailable() && Environment.getExternalStorageDirectory().getUsableSpace() > 0;
    }

    public static boolean isStopCacheWifiOnly() { return isStorageAvailable(); }

    public static boolean isCacheEnabled() { return isStorageAvailable(); }

    public static boolean isStopCacheQueued() { return isDownloadAllowed(); }

    public static boolean isQueueCheckEnabled() { return isDownloadAllowed(); }
}
