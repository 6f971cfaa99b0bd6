/*
 * Applies playlist-manager broadcasts to the activity's playlist. A loaded or expanded playlist
 * replaces the current one but keeps the user's repeat and playlist modes. It is then pushed to
 * the service, the list is refreshed, and it is handed to the audio service if that service was
 * listening to the old playlist. Only the loaded path also saves the playlist, refreshes the seek
 * bar and restores the pause blink. A playlist that was not loaded triggers expansion. Both the
 * expanded path and an expansion error hide the refresh progress.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("unused")
public class Audio71564_PlaylistManagerReceiver extends BroadcastReceiver {

    public Audio71564_PlaylistManagerReceiver(Audio71564 activity) {
        super();
        this.activity = activity;
    }

    final Audio71564 activity;

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        boolean wasListening;

        if ("com.prisanix.abdelhamid.kichk.Audio71564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Whether the service is playing this activity's playlist
            wasListening = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));

            // Save current playlist state
            RepeatMode repeatMode = activity.getRepeatMode();
            // Both modes are read before the playlist is replaced, so the incoming playlist
            // inherits the current settings instead of its own.
            PlaylistMode playlistMode = activity.getPlaylistMode();

            // Load cached playlist
            Playlist playlist = Audio71564_PlaylistManager.getCurrentPlaylist();

            // If the manager has no current playlist, the activity's playlist, list and saved
            // state stay as they were.
            if (playlist != null) {

                // Restore current playlist state
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.syncServicePlaylist(activity.playlist);

                // Refresh the ListView
                activity.restoreListPosition(activity.getListView());

                // Update shuffle and repeat indicators
                activity.updateIndicators();

                // Save the playlist
                activity.savePlaylist();

                // wasListening was taken before the replacement, so it describes the old playlist.
                // A bound service with no playlist also counts and receives the new one.
                if (wasListening) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }

                // Update seek bar
                activity.refreshSeekBar();

                // The blink is restarted only when the service is paused on this same playlist.
                if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
                    activity.startTimeBlink();
                }
            }
        }

        else if ("com.prisanix.abdelhamid.kichk.Audio71564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Instead of a playlist, expansion is requested. The EXPANDED and ERROR branches below
            // are where the refresh progress is hidden.
            activity.expandPlaylist();
        }
        else if ("com.prisanix.abdelhamid.kichk.Audio71564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Whether the service is playing this activity's playlist
            wasListening = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));

            // Save current playlist state
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            // Load cached playlist
            Playlist playlist = Audio71564_PlaylistManager.getCurrentPlaylist();

            // This repeats the loaded path, except that the playlist is not saved and the seek bar
            // and blink are not refreshed.
            if (playlist != null) {

                // Restore current playlist state
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.syncServicePlaylist(activity.playlist);

                // Refresh the ListView
                activity.restoreListPosition(activity.getListView());

                // Update shuffle and repeat indicators
                activity.updateIndicators();

                if (wasListening) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }
            // This runs even when no playlist was returned, so the refresh progress ends either
            // way.
            activity.hideRefreshProgress();
        }
        else if ("com.prisanix.abdelhamid.kichk.Audio71564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { }
        else if ("com.prisanix.abdelhamid.kichk.Audio71564.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // The STATUS string must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING is acted on.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
