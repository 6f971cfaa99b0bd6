package com.prisanix.abdelhamid.kichk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio71564_AudioServiceConnection
        implements ServiceConnection {
    final Audio71564 activity;

    Audio71564_AudioServiceConnection(Audio71564 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder wrapping an AudioService, or the cast throws.
        this.activity.audioService = ((AudioService)((ServiceBinder)binder).getService());
        this.activity.serviceConnected = true;
        this.activity.refreshSeekBar();
        if (this.activity.audioService.getState() == PlaybackState.Paused) {
            this.activity.startTimeBlink();
        }
        if ((this.activity.playlist != null) && (this.activity.audioService != null)) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // An empty service playlist is replaced by this activity's playlist. If both are
            // non-empty and the service holds this same playlist, the service's instance wins and
            // the adapter switches to it.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.syncPlaylist();
            } else if (this.activity.playlist.matches(servicePlaylist)) {
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.syncPlaylist();
                PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // Pending sync and scroll restore run only when pendingPlaylistSync is set.
            if (this.activity.pendingPlaylistSync) {
                this.activity.restoreListPosition(this.activity.getListView());
            }
        }
        this.activity.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // audioService is kept, and only the flag records that the link is gone.
        this.activity.serviceConnected = false;
    }
}
