/*
 * Entries are created lazily by every setter through entry(). Getters never add one and fall back
 * to CacheItem.empty() for an unknown URI. Status changes, and only those, reach the single
 * registered CacheListener. Both the Parcel and the cache file carry one JSON string, so
 * writeToParcel and CREATOR share toJson and fromJson.
 */
package com.prisanix.abdelhamid.kichk;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory: a CacheItem per source URI. Its files go to a directory on external
 * storage, so it needs no Context. It travels between AudioCacheService, AudioCacheSaver and
 * AudioCacheLoader as a Parcelable and is kept in the cache file as JSON.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /** Stands for "no cache"; AudioCacheService replaces it with a new map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so toJson writes entries in the order URIs were first
     * added; the synchronized methods guard it with this object's monitor.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Not written to JSON, so a map rebuilt from a Parcel or file has no listener until
     * setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        // The empty item for an unknown URI is returned without being stored, so hasEntry stays
        // false.
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        // Recomputed on each call from the current external storage directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.prisanix.abdelhamid.kichk/cache/audio").getPath();
    }

    @Override
    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Reads go through getItem, so an unknown URI yields the empty item's values rather than
     * creating an entry.
     */
    @Override
    public String getTargetPath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).complete;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /** Tells the listener when the status changes. */
    @Override
    public synchronized void setStatus(String uri, CacheState status) {
        CacheItem item = entry(uri);
        // Setting the same status again is silent, and the listener is called while this map's
        // lock is held.
        if (item.state != status) {
            item.state = status;
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setFilePath(String uri, String filePath) {
        entry(uri).filePath = filePath;
    }

    @Override
    public synchronized void setComplete(String uri, boolean complete) {
        entry(uri).complete = complete;
    }

    @Override
    public String getFileName(String fullPath) {
        // Returns the text after the last '/'. For "a/b/song.mp3" that is "song.mp3". With no '/',
        // lastIndexOf gives -1 and the whole string is returned.
        return fullPath.substring(fullPath.lastIndexOf('/') + 1);
    }

    @Override
    public synchronized void updateItem(String uri, int progress, CacheState status) {
        // Progress is stored before the status, so a listener fired by setStatus can already read
        // the new progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** The URI's hash keeps files of the same name from different places apart. */
    @Override
    public String createTargetPath(String uri) {
        // A URI ending in "/song.mp3" whose hashCode is 255 gives the cache path plus
        // "/ff_song.mp3". A negative hash prints as eight hex digits with no sign.
        return getCachePath() + File.separator + Integer.toHexString(uri.hashCode()) + "_" + getFileName(uri);
    }

    /**
     * Adds a new CacheItem for an unseen URI. Its callers are synchronized setters or fromJson
     * working on a map not yet shared.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** {"uri": {"path": ..., "complete": ..., "state": ..., "progress": ...}, ...} */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject().put("path", item.filePath).put("complete", item.complete)
                    .put("state", item.state.name()).put("progress", item.progress));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // A missing key or wrong type throws JSONException. A state name that is not in CacheState
        // makes valueOf throw IllegalArgumentException. In both cases no map is returned.
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject o = json.getJSONObject(uri);
            CacheItem item = map.entry(uri);
            item.filePath = o.getString("path");
            item.complete = o.getBoolean("complete");
            item.state = CacheState.valueOf(o.getString("state"));
            item.progress = o.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // JSON errors are rethrown as IllegalStateException because writeToParcel cannot
            // declare JSONException.
            dest.writeString(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads back the single string written by writeToParcel; the listener is not restored.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return fromJson(source.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
