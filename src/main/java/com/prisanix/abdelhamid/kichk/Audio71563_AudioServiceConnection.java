/*
 * Binds the Audio71563 screen to the audio service: on connect it stores the service, refreshes
 * the seek bar and blink state, then reconciles playlists so the screen and the service share one.
 * A non-empty service playlist that matches the screen's replaces it; otherwise the screen's
 * playlist is pushed to the service.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio71563_AudioServiceConnection
        implements ServiceConnection
{
  final Audio71563 owner;

  Audio71563_AudioServiceConnection(Audio71563 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    // The binder must be a ServiceBinder wrapping an AudioService, or the casts throw.
    this.owner.audioService = ((AudioService)((ServiceBinder)binder).getService());
    this.owner.serviceBound = true;
    this.owner.updateSeekBar();

    if (this.owner.audioService.getState() == PlaybackState.Paused)
      this.owner.progressIndicator.startBlinking();

    if ((this.owner.playlist != null) && (this.owner.audioService != null)) {
      Playlist servicePlaylist = this.owner.audioService.getPlaylist();

      // An empty service playlist counts as none, so the screen's list is handed over.
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
        if (this.owner.playlist.matches(servicePlaylist))
        {
          this.owner.playlist = servicePlaylist;

          this.owner.audioService.syncPlaylist();

          this.owner.audioService.configure(Audio71563.firstRun);

          PlaylistAdapter adapter = (PlaylistAdapter)this.owner.getListAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }
      }
      else {
        this.owner.audioService.setPlaylist(this.owner.playlist);

        this.owner.audioService.syncPlaylist();

        this.owner.audioService.configure(Audio71563.firstRun);
      }

      // When pendingPlaylistSync is set, the list view is rebuilt after the playlists are
      // reconciled.
      if (this.owner.pendingPlaylistSync) {
        this.owner.updateListView(this.owner.getListView());
      }

    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.owner.serviceBound = false;
  }
}
