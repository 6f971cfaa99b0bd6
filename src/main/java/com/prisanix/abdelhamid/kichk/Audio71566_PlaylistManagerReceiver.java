/*
 * Handles playlist manager broadcasts by their action string. A loaded or expanded playlist
 * replaces the activity's playlist, keeps the current repeat and shuffle modes, and refreshes the
 * list and both indicators. It is also handed to the playback service when the service had no
 * playlist or one matching the old playlist. A not-loaded broadcast calls expandPlaylist. The
 * expanded action, and an error carrying ERROR_EXPANDING, hide the refresh progress.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71566_PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio71566 activity;

	public Audio71566_PlaylistManagerReceiver(Audio71566 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		boolean handOver;

		Playlist newPlaylist;

		if ("com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// handOver is decided against the old activity playlist, before it is replaced below.
			// Example: the service holds list A and the activity holds A, so handOver is true; if
			// the service holds B, it is false.
			handOver = false;

			if (activity.audioService != null)
			{
				Playlist servicePlaylist = activity.audioService
						.getPlaylist();
				if (servicePlaylist == null
						|| servicePlaylist.matches(activity.playlist))
				{
					handOver = true;
				}
			}

			// Both modes are read before the new playlist is assigned, so their values come from
			// the state before the swap.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			newPlaylist = Audio71566_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;

				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.updateList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				// Only the loaded path saves the playlist; the expanded path does not.
				activity.savePlaylist();

				// handOver can be true only if audioService was non-null at the earlier check.
				if (handOver)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}

				activity.updateSeekBar();

				if (activity.audioService != null)
				{
					// Blinking starts only when isPlaylistPlaying holds and the service reports
					// Paused.
					if (activity.isPlaylistPlaying())
					{
						if (activity.audioService.getState() == PlaybackState.Paused)
						{
							if (activity.progressIndicator != null)
							{
								activity.progressIndicator.startBlinking();
							}
						}
					}
				}
			}
		} else if ("com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
		{
			activity.expandPlaylist();
		} else if ("com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
		{
			handOver = false;

			if (activity.audioService != null)
			{
				Playlist servicePlaylist = activity.audioService
						.getPlaylist();
				if (servicePlaylist == null
						|| servicePlaylist.matches(activity.playlist))
				{
					handOver = true;
				}
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			newPlaylist = Audio71566_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;

				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.updateList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (handOver)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
			}

			// This runs even when getCurrentPlaylist returned null, so the refresh progress is
			// hidden either way.
			activity.hideRefreshProgress();
		} else if ("com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String message = intent.getStringExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.STATUS");
			if (message != null)
			{
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant. Only ERROR_EXPANDING has an effect.
				PlaylistStatus status = PlaylistStatus.valueOf(message);
				switch (status)
				{
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				}
			}
		}
	}
}
