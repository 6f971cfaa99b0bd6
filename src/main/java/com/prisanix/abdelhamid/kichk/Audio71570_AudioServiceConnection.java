/*
 * Connects the owner activity to the audio service: stores it, refreshes the seek bar, starts
 * blinking when paused, then reconciles playlists. If the service has no playlist or an empty one,
 * the owner's is handed over; if they match, the owner adopts the service's copy and points its
 * adapter at it; otherwise neither side changes. Disconnection only clears the bound flag.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio71570_AudioServiceConnection implements ServiceConnection {
  final Audio71570 owner;

  Audio71570_AudioServiceConnection(Audio71570 owner) {
    this.owner = owner;
  }

  public final void onServiceConnected(ComponentName name, IBinder service) {
    this.owner.audioService = (AudioService) ((ServiceBinder) service).getService();
    this.owner.playerBound = true;
    this.owner.refreshSeekBar();
    if (this.owner.audioService.getState() == PlaybackState.Paused) {
      this.owner.progressIndicator.startBlinking();
    }
    if (this.owner.playlist != null && this.owner.audioService != null) {
      Playlist servicePlaylist = this.owner.audioService.getPlaylist();
      if (servicePlaylist == null || servicePlaylist.size() == 0) {
        this.owner.audioService.setPlaylist(this.owner.playlist);
        this.owner.audioService.syncPlaylist();
        this.owner.audioService.configure(Audio71570.firstRun);
      } else if (this.owner.playlist.matches(servicePlaylist)) {
        this.owner.playlist = servicePlaylist;
        this.owner.audioService.syncPlaylist();
        this.owner.audioService.configure(Audio71570.firstRun);
        PlaylistAdapter adapter = (PlaylistAdapter) this.owner.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(servicePlaylist);
        }
      }
      // Runs after the playlist swap, so the restored list reflects whichever playlist the owner
      // now holds.
      if (this.owner.pendingListRestore) {
        this.owner.updateList(this.owner.getListView());
      }
    }
  }

  public final void onServiceDisconnected(ComponentName name) {
    this.owner.playerBound = false;
  }
}
