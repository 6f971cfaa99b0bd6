/*
 * Applies playlist manager broadcasts to the Audio71563 screen. A loaded or expanded playlist
 * replaces the screen's own, keeps the screen's repeat and shuffle modes, refreshes the list and
 * indicators, and is handed to the audio service only if the service was on the old list; a
 * missing playlist file triggers expansion of the default one, and an expansion error hides the
 * refresh progress.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71563_PlaylistManagerReceiver extends BroadcastReceiver
{
	
	final Audio71563 activity;
	
	public Audio71563_PlaylistManagerReceiver(Audio71563 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before the swap, because matches must compare against the old playlist; a
            // service with no playlist also counts.
            boolean playlistPlaying =
                (activity.audioService != null &&
                (activity.audioService.getPlaylist() == null ||
                activity.audioService.getPlaylist().matches(
                    activity.playlist)));
            // The modes are read before the swap and copied onto the loaded playlist so they carry
            // over.
            RepeatMode repeatMode =
                activity.getRepeatMode();
            PlaylistMode playlistMode =
                activity.getPlaylistMode();
            // A null playlist from the manager leaves the screen unchanged.
            Playlist loaded = Audio71563_PlaylistManager.getCurrentPlaylist();
            if (loaded != null)
            {
                activity.playlist = loaded;
                activity.playlist.setRepeatMode(
                    repeatMode);
    			activity.playlist.setPlaylistMode(
    				playlistMode);
                Audio71563.applyPlaylist(
                    activity,
                    activity.playlist);
                activity.updateListView(activity.getListView());
                activity.updateShuffleIndicator(
                    activity.getPlaylistMode());
                activity.updateRepeatIndicator(
                    activity.getRepeatMode());
                // Only a loaded playlist is saved here; the expanded branch below does not save.
                activity.savePlaylist();
                // A service playing some other playlist keeps it.
                if (playlistPlaying)
                {
                    activity.audioService.setPlaylist(
                        activity.playlist);
                    activity.audioService.syncPlaylist();
                }
                activity.updateSeekBar();
                // If playback is paused on this playlist, the time label blinks as it would after
                // a state broadcast.
                if (activity.audioService != null &&
	                activity.isPlaylistPlaying() &&
                    activity.audioService.getState() ==
                        PlaybackState.Paused)
                {
                	if (activity.progressIndicator != null)
                		activity.progressIndicator.startBlinking();
                }
            }
            else
            {
            }
        }
        else if ("com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
        	// no playlist file, expand default playlist
        	
        	activity.expandPlaylist();
        }
        else if ("com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same check as for a loaded playlist, taken before the swap for the same reason.
            boolean playlistPlaying =
                (activity.audioService != null &&
                (activity.audioService.getPlaylist() == null ||
                activity.audioService.getPlaylist().matches(
                    activity.playlist)));
            RepeatMode repeatMode =
                activity.getRepeatMode();
            PlaylistMode playlistMode =
                activity.getPlaylistMode();
            Playlist loaded = Audio71563_PlaylistManager.getCurrentPlaylist();
            if (loaded != null)
            {
                activity.playlist = loaded;
                activity.playlist.setRepeatMode(
                    repeatMode);
    			activity.playlist.setPlaylistMode(
    				playlistMode);
                Audio71563.applyPlaylist(
                    activity,
                    activity.playlist);
                activity.updateListView(activity.getListView());
                activity.updateShuffleIndicator(
                    activity.getPlaylistMode());
                activity.updateRepeatIndicator(
                    activity.getRepeatMode());
                if (playlistPlaying)
                {
                    activity.audioService.setPlaylist(
                        activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }
            // The refresh progress is hidden whether or not a playlist was returned.
            activity.hideRefreshProgress();
        }
        else if ("com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusString =
                intent.getStringExtra(
                	"com.prisanix.abdelhamid.kichk.PlaylistManager.extra.STATUS");
            // An error without a status extra is ignored.
            if (statusString != null)
            {
                // valueOf throws if the status names no PlaylistStatus constant; only
                // ERROR_EXPANDING leads to any action.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status)
                {
                	case ERROR_EXPANDING:
			            activity.hideRefreshProgress(
			            	);
                		break;
                }
            }
        }
    }
}
