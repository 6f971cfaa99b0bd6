/*
 * Turns the playback service's broadcasts into screen updates. State changes drive the seek bar,
 * the time label, the play and pause buttons, the time blink and the title. Position changes move
 * the bar, and text changes and errors set the title. Each branch reads one intent extra and
 * writes through activity fields and helpers, null-checking most views first.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Ignores all broadcasts unless the service holds the activity's playlist.
 */
public class Audio71566_AudioServiceReceiver extends BroadcastReceiver
{
	final Audio71566 activity;

	public Audio71566_AudioServiceReceiver(Audio71566 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (activity.isPlaylistPlaying())
		{
			if ("com.prisanix.abdelhamid.kichk.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent
						.getStringExtra("com.prisanix.abdelhamid.kichk.extra.STATE");
				intent.getIntExtra("com.prisanix.abdelhamid.kichk.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				PlaybackState state = PlaybackState
						.valueOf(stateName);
				switch (state)
				{
				case Stopped:
				{
					// Only Stopped looks up the seek bar by id when the field is null. The other
					// states skip the bar in that case.
					if (activity.seekBar == null)
					{
						activity.seekBar = (SeekBar) activity
								.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");

					activity.updatePlayPauseButtons(false);

					// The blink may have left the time view INVISIBLE, so stopping it also forces
					// the view visible. This happens only when both views exist.
					if (activity.progressIndicator != null && activity.currentTimeView != null)
					{
						activity.progressIndicator.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					// On stop the title is cleared, unless it already shows the no_track text.
					if (activity.statusText != null)
					{
						if (!activity.statusText.equals(activity
								.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
					}
				}
					break;

				case Preparing:
				{
					// Preparing shows the service's now-playing text and passes true to the
					// buttons, as Playing does. It then resets the bar and label for the new
					// track.
					if (activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService
								.getNowPlayingText());
					}

					activity.updatePlayPauseButtons(true);

					if (activity.progressIndicator != null && activity.currentTimeView != null)
					{
						activity.progressIndicator.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
				}
					break;

				case Playing:
				{
					// Playing reloads the seek bar from the service instead of zeroing it.
					activity.updateSeekBar();

					activity.updatePlayPauseButtons(true);

					if (activity.progressIndicator != null && activity.currentTimeView != null)
					{
						activity.progressIndicator.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
				}
					break;

				// On pause the current time starts blinking. The other states stop the blinking
				// and keep the time visible.
				case Paused:
				{
					activity.updatePlayPauseButtons(false);

					// Paused leaves the time view's visibility to the blink, so it checks only the
					// indicator.
					if (activity.progressIndicator != null)
					{
						activity.progressIndicator.startBlinking();
					}
				}
					break;
				}

				// The list redraws after every state change so rows can show the new state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.prisanix.abdelhamid.kichk.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// A missing position extra defaults to 0, which moves the bar to the start.
					int position = intent.getIntExtra(
							"com.prisanix.abdelhamid.kichk.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.prisanix.abdelhamid.kichk.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
			{
				String text = intent
						.getStringExtra("com.prisanix.abdelhamid.kichk.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, new text is blanked unless the title
				// currently shows no_track.
				if (text == null || text.length() == 0)
				{
					text = activity.getString(R.string.no_track);
				} else
				{
					// For example, text "Song" arriving while the service is Stopped and the title
					// shows something else becomes "". The same text during Playing is shown as it
					// is.
					if (activity.audioService != null)
					{
						if (activity.audioService.getState() == PlaybackState.Stopped)
						{
							if (activity.statusText != null)
							{
								if (!activity.statusText.equals(activity
												.getString(R.string.no_track)))
								{
									text = "";
								}
							}
						}
					}
				}

				// Every text broadcast rewrites the title, whether with the fallback, a blank or
				// the new text.
				activity.setTrackTitle(text);
			} else if ("com.prisanix.abdelhamid.kichk.broadcast.ERROR".equals(action))
			{
				String message = intent
						.getStringExtra("com.prisanix.abdelhamid.kichk.extra.ERROR_MESSAGE");
				// A null message leaves the current title unchanged.
				if (message != null)
				{
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
