/*
 * Handles the activity's connection to the playback service. On connect it stores the service,
 * sets playerBound, refreshes the seek bar and starts the blink if playback is paused. It then
 * reconciles playlists: a missing or empty service playlist is given the activity's own, and a
 * matching one replaces the activity's playlist and the adapter's. A service playlist that differs
 * is left untouched. When pendingListRestore is set and the activity has a playlist, the list view
 * is refreshed at the end.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio71567_AudioServiceConnection implements ServiceConnection {
    final Audio71567 activity;

    Audio71567_AudioServiceConnection(Audio71567 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.activity.playerBound = true;
        this.activity.refreshSeekBar();
        // Only a service that is already paused at bind time starts the blink.
        if(this.activity.audioService.getState() == PlaybackState.Paused) {
            this.activity.progressIndicator.startBlinking();
        }

        if(this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // In both branches syncPlaylist runs before configure, which receives the static
            // firstRun flag.
            if(servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.syncPlaylist();
                this.activity.audioService.configure(Audio71567.firstRun);
            } else if(this.activity.playlist.matches(servicePlaylist)) {
                // adopt the playlist the service is already playing
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.syncPlaylist();
                this.activity.audioService.configure(Audio71567.firstRun);
                PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // This check sits inside the playlist-null guard, so without an activity playlist the
            // pending restore does not happen here.
            if(this.activity.pendingListRestore) {
                this.activity.updateList(this.activity.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService still holds its last reference.
        this.activity.playerBound = false;
    }
}
