/*
 * Background pass that brings the cache service's per-track records in line with the file cache
 * and the audio service for every item of the screen's playlist. doInBackground clears stale
 * cached flags, downloads queued items and rewrites playing, streaming and paused states,
 * returning whether anything changed; onPostExecute then redraws the list on the UI thread. The
 * activity field must be set before execute, and cancelling stops the loop early and suppresses
 * the redraw.
 */
package com.prisanix.abdelhamid.kichk;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio71563_CacheRefreshTask extends AsyncTask {
    Audio71563 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        // Without a playlist or cache service nothing is checked and the result is false.
        if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean queueCheck = CacheSettings.isQueueCheckEnabled();
            AudioItem currentItem;
            int count;
            AudioItem item;
            String key;
            boolean isCurrent;
            CacheItem cacheItem;
            CacheState state;
            if (this.activity.audioService != null) {
                boolean samePlaylist;
                // When the service plays another playlist, currentItem is AudioItem.empty();
                // samePlaylist being false already keeps each item out of the current-item branch
                // below.
                if (this.activity.playlist.matches(this.activity.audioService.getPlaylist())) {
                    samePlaylist = true;
                    currentItem = this.activity.audioService.getCurrentItem();
                } else {
                    samePlaylist = false;
                    currentItem = AudioItem.empty();
                }
                count = this.activity.playlist.size();
                int index = 0;
                // Cancellation is checked before each item, so a cancelled task stops after the
                // item in progress.
                for (; (index < count) && (!this.isCancelled()); index++) {
                    item = this.activity.playlist.get(index);
                    if (item != null) {
                        isCurrent = item.isSame(currentItem);
                        key = item.getKey();
                        if (this.activity.audioCacheService.hasEntry(key)) {
                            cacheItem = this.activity.audioCacheService.getItem(key);
                            // The cached flag is cleared when caching is off, or when caching is
                            // on and the cached file no longer exists.
                            if ((cacheItem.isCached()) && ((!cacheEnabled) || (!this.activity.isCached(key)))) {
                                this.activity.audioCacheService.setComplete(key, false);
                                changed = true;
                            }
                            state = cacheItem.getState();
                            // With queue check on, a queued downloadable item whose location is
                            // unavailable is downloaded. This step does not set changed.
                            if ((queueCheck) && (state == CacheState.QUEUED)) {
                                if ((item.isCacheable()) && (!item.getLocation().isAvailable())) {
                                    this.activity.audioCacheService.download(item.getKey(), false, false);
                                }
                            } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent))){
                                this.activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs whether or not the key had a cache entry; a current item that
                        // is neither playing nor paused keeps its state.
                        if ((samePlaylist) && (isCurrent)) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service bound, only stale cached flags are cleared; playback
                // states are left as they are.
                count = this.activity.playlist.size();
                boolean cleared = false;
                for (int index = 0; index < count; index++) {
                    if (this.isCancelled()) {
                        break;
                    }
                    item = this.activity.playlist.get(index);
                    if (item != null) {
                        key = item.getKey();
                        if (this.activity.audioCacheService.hasEntry(key)) {
                            cacheItem = this.activity.audioCacheService.getItem(key);
                            if ((cacheItem.isCached()) && ((!cacheEnabled) || (!this.activity.isCached(key)))) {
                                this.activity.audioCacheService.setComplete(key, false);
                                cleared = true;
                            }
                        }
                    }
                    // cleared only ever turns true, so changed ends true once any flag in the pass
                    // was cleared, even if a later item breaks out on cancel.
                    changed = cleared;
                }
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // A cancelled task's result is dropped, and an unchanged pass skips the redraw.
        if ((!this.isCancelled()) && (changed.booleanValue())) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
