/*
 * Brings the playlist's cache entries in line with storage and with the playback service on a
 * background thread, then refreshes the list adapter on the UI thread if anything changed.
 * doInBackground walks the items in order. For each item it clears completion flags for entries
 * that fail the storage or isCached check, starts queued downloads, and sets playing, streaming,
 * paused or stopped states. It returns a Boolean, which onPostExecute reads.
 */
package com.prisanix.abdelhamid.kichk;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the player; returns whether anything changed.
final class Audio71566_CacheRefreshTask extends AsyncTask<Object, Void, Object> {
   /**
    * There is no constructor, so the caller assigns this field before execute. doInBackground uses
    * it at once, so a null value makes it throw.
    */
   Audio71566 activity;

   @Override
   protected final Object doInBackground(Object ... params) {
      boolean changed = false;
      if(this.activity.playlist != null && this.activity.audioCacheService != null) {
         boolean storageAvailable = CacheSettings.isStorageAvailable();
         boolean downloadAllowed = CacheSettings.isDownloadAllowed();
         if(this.activity.audioService != null) {
            // The service's current item is used only when the service plays a matching playlist;
            // otherwise the comparison uses AudioItem.empty().
            boolean isServicePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
            AudioItem currentItem;
            if(isServicePlaylist) {
               currentItem = this.activity.audioService.getCurrentItem();
            } else {
               currentItem = AudioItem.empty();
            }

            int count = this.activity.playlist.size();

            // The cancel check runs between items, so an item already being processed is finished.
            for(int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.activity.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUrl();
                  boolean isCurrent = item.isSame(currentItem);
                  if(this.activity.audioCacheService.hasEntry(url)) {
                     CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                     // A complete entry is reset when storage is unavailable or isCached
                     // rejects its url.
                     if(cacheItem.isComplete() && (!storageAvailable || !this.activity.isCached(url))) {
                        this.activity.audioCacheService.setComplete(url, false);
                        changed = true;
                     }

                     CacheState state = cacheItem.getState();
                     // A queued entry is downloaded only when downloads are allowed, the item is
                     // cacheable and its location is not available. When downloads are disallowed,
                     // a queued entry falls to the else-if, which acts only on PLAYING or
                     // STREAMING.
                     if(downloadAllowed && state == CacheState.QUEUED) {
                        if(item.isCacheable() && !item.getLocation().isAvailable()) {
                           this.activity.audioCacheService.download(item.getUrl(), false, false);
                        }
                     } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                        this.activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // This runs whether or not the url had an entry, and it overrides any state set
                  // above. A service that is neither playing nor paused leaves the state as it
                  // was.
                  if(isServicePlaylist && isCurrent) {
                     if(this.activity.audioService.isPlaying()) {
                        if(this.activity.audioService.isStreaming()) {
                           this.activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if(this.activity.audioService.isPaused()) {
                        this.activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            int count = this.activity.playlist.size();

            for(int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.activity.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUrl();
                  if(this.activity.audioCacheService.hasEntry(url) && this.activity.audioCacheService.getItem(url).isComplete() && (!storageAvailable || !this.activity.isCached(url))) {
                     this.activity.audioCacheService.setComplete(url, false);
                     changed = true;
                  }
               }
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
      Boolean changed = (Boolean)result;
      // A cancelled task or an unchanged result skips notifyDataSetChanged, so the list redraws
      // only after a real change.
      if(!this.isCancelled() && changed.booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}
