package com.prisanix.abdelhamid.kichk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio71563_AudioServiceConnection
        implements ServiceConnection
{
  final Audio71563 owner;

  Audio71563_AudioServiceConnection(Audio71563 paramAudio71563)
  {
    this.owner = paramAudio71563;
  }

  /**
   * The binder is cast to ServiceBinder, so this connection is only valid for a service that
   * returns one.
   */
  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    // audioService must be set before updateSeekBar and the state checks below.
    this.owner.audioService = ((AudioService)((ServiceBinder)paramIBinder).getService());
    this.owner.serviceBound = true;
    this.owner.updateSeekBar();

    // The paused branch runs before the playlist sync.
    if (this.owner.audioService.getState() == PlaybackState.Paused)
      this.owner.progressIndicator.startBlinking();

    if ((this.owner.playlist != null) && (this.owner.audioService != null)) {
      Playlist localPlaylist = this.owner.audioService.getPlaylist();

      // If the service has no tracks, the activity's playlist is pushed into it; otherwise the
      // service's copy is kept.
      if ((localPlaylist != null) && (localPlaylist.size() != 0))
      {
        // The service's instance is adopted only on a match. A mismatch keeps both lists and
        // changes neither the adapter nor the service.
        if (this.owner.playlist.matches(localPlaylist))
        {
          this.owner.playlist = localPlaylist;

          this.owner.audioService.preparePlaylist();

          AudioService localAudioService1 = this.owner.audioService;
          localAudioService1.configure(Audio71563.initialized);

          PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.owner.getListAdapter();
          if (localPlaylistAdapter != null)
            localPlaylistAdapter.setPlaylist(localPlaylist);
        }
      }
      else {
        this.owner.audioService.setPlaylist(this.owner.playlist);

        this.owner.audioService.preparePlaylist();

        AudioService localAudioService2 = this.owner.audioService;
        localAudioService2.configure(Audio71563.initialized);
      }

      // Runs only after the playlist has been settled above, and whichever playlist branch ran.
      if (this.owner.pendingPlaylistSync) {
        this.owner.updateListView(this.owner.getListView());
      }

    }
  }

  /**
   * Only the flag is cleared; the audioService reference stays set.
   */
  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    this.owner.serviceBound = false;
  }
}
