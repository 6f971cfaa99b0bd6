/*
 * Background pass that reconciles the cache service's per-item records with the owner's playlist
 * and, when the audio service is bound, with what that service is playing. Per entry it may reset
 * the cached flag, turn a stale PLAYING or STREAMING mark into STOPPED, restart a queued download,
 * or give the current item a fresh STREAMING, PLAYING or PAUSED status. doInBackground returns a
 * Boolean saying whether anything changed, and onPostExecute refreshes the list adapter only then.
 */
package com.prisanix.abdelhamid.kichk;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio71570_CacheRefreshTask extends AsyncTask {
  /**
   * Must be assigned before the task runs; doInBackground dereferences it at once.
   */
  Audio71570 owner;

  protected final Object doInBackground(Object[] params) {
    boolean changed = false;
    // Without a playlist or cache service nothing can be reconciled, so the pass reports no
    // change.
    if (this.owner.playlist == null || this.owner.audioCacheService == null) {
      return new Boolean(false);
    }
    // Both settings are read once per pass, so changing them mid-pass takes effect only on the
    // next run.
    boolean stopCacheWifiOnly = CacheSettings.isStopCacheWifiOnly();
    boolean stopCacheQueued = CacheSettings.isStopCacheQueued();
    if (this.owner.audioService != null) {
      boolean isCurrentPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
      // For a different playlist AudioItem.empty() is used as the current item, and the
      // isCurrentPlaylist test below keeps these entries from being tagged.
      AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
      int playlistSize = this.owner.playlist.size();
      int index = 0;
      while (index < playlistSize) {
        if (isCancelled()) {
          break;
        }
        AudioItem item = this.owner.playlist.getItem(index);
        if (item != null) {
          boolean isCurrent;
          String itemUrl = item.getUrl();
          if (item.isSame(currentItem)) {
            isCurrent = true;
          } else {
            isCurrent = false;
          }
          if (this.owner.audioCacheService.hasEntry(itemUrl)) {
            CacheItem audioCacheInfo = this.owner.audioCacheService.getItem(itemUrl);
            // Clears the cached flag unless the wifi-only setting is on and the cached file
            // exists.
            if (audioCacheInfo.isCached() && (!stopCacheWifiOnly || !this.owner.isCached(itemUrl))) {
              this.owner.audioCacheService.setComplete(itemUrl, false);
              changed = true;
            }
            CacheState state = audioCacheInfo.getState();
            // With stopCacheQueued on, queued items stay queued and only cacheable ones not yet there
            // are downloaded; otherwise playing or streaming marks on other items become STOPPED.
            if (!stopCacheQueued || state != CacheState.QUEUED) {
              // Example: an entry still marked STREAMING while the service plays another entry, or
              // another playlist, becomes STOPPED.
              if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                this.owner.audioCacheService.setStatus(itemUrl, CacheState.STOPPED);
                changed = true;
              }
            } else if (item.isCacheable() && !item.getLocation().isAvailable()) {
              // Reached only with stopCacheQueued on and a QUEUED state; the request uses the
              // item's url with both flags false.
              this.owner.audioCacheService.download(item.getUrl(), false, false);
            }
          }
          // Runs even when hasEntry was false; a service that is neither playing nor paused leaves
          // the status as it is.
          if (isCurrentPlaylist && isCurrent) {
            if (this.owner.audioService.isPlaying()) {
              if (this.owner.audioService.isStreaming()) {
                this.owner.audioCacheService.setStatus(itemUrl, CacheState.STREAMING);
                changed = true;
              } else {
                this.owner.audioCacheService.setStatus(itemUrl, CacheState.PLAYING);
                changed = true;
              }
            } else if (this.owner.audioService.isPaused()) {
              this.owner.audioCacheService.setStatus(itemUrl, CacheState.PAUSED);
              changed = true;
            }
          }
        }
        index++;
      }
    } else {
      // With no audio service nothing is current, so only the cached-flag check is repeated.
      int playlistSize = this.owner.playlist.size();
      int index = 0;
      while (index < playlistSize) {
        if (isCancelled()) {
          break;
        }
        AudioItem item = this.owner.playlist.getItem(index);
        if (item != null) {
          String itemUrl = item.getUrl();
          if (this.owner.audioCacheService.hasEntry(itemUrl)) {
            CacheItem audioCacheInfo = this.owner.audioCacheService.getItem(itemUrl);
            if (audioCacheInfo.isCached() && (!stopCacheWifiOnly || !this.owner.isCached(itemUrl))) {
              this.owner.audioCacheService.setComplete(itemUrl, false);
              changed = true;
            }
          }
        }
        index++;
      }
    }
    return new Boolean(changed);
  }

  protected final void onCancelled() {
  }

  protected final void onPostExecute(Object result) {
    Boolean changed = (Boolean) result;
    // A cancelled task or a pass with no changes leaves the list as it is.
    if (isCancelled() || !changed.booleanValue()) {
      return;
    }
    BaseAdapter adapter = (BaseAdapter) this.owner.getListAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }
}
