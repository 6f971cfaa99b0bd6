/*
 * Mirrors playback broadcasts from the audio service onto the activity's controls, but only while
 * isPlayingThisPlaylist() reports true, so broadcasts about another playlist are ignored. A state
 * change sets the play/pause buttons, the time-view blink, the seek bar and the title, then
 * refreshes the list adapter. A position change moves the seek bar and the time text. A
 * now-playing text change sets the title, falling back to no_track. An error shows its message as
 * the title. TRACK_CHANGED is accepted but changes nothing.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

@SuppressWarnings("all")
public class Audio71564_AudioServiceReceiver extends BroadcastReceiver {

    public Audio71564_AudioServiceReceiver(Audio71564 activity) {
        super();
        this.activity = activity;
    }

    final Audio71564 activity;

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        // This check runs once per broadcast. When it is false, every action is dropped, including
        // errors.
        boolean currentlyPlaying = activity.isPlayingThisPlaylist();
        String message;

        if (currentlyPlaying) {

            // Test for change of state
            if ("com.prisanix.abdelhamid.kichk.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.STATE");
                intent.getIntExtra("com.prisanix.abdelhamid.kichk.extra.PLAYER_TYPE", 0);

                // The STATE extra must be exactly a PlaybackState constant name. An unknown name
                // makes valueOf throw IllegalArgumentException, and a missing extra makes it throw
                // NullPointerException.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (activity.audioService != null) activity.setTrackTitle(activity.audioService.getNowPlayingText());

                        // Switch buttons to Pause state
                        activity.updatePlayPauseButtons(true);
                        // Paused is the only case that starts the blink, so every other handled
                        // state stops it. This leaves the time view steady.
                        activity.stopTimeBlink();

                        // Reset the progress bar
                        if (activity.seekBar != null) activity.seekBar.setProgress(0);

                        // Reset the time display to 0
                        activity.setCurrentTimeText("0:00");
                        break;

                    case Stopped:

                        // Reset the progress bar and the time display
                        activity.setSeekBarToStart();

                        // Switch buttons to Play state
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();
                        // The title is cleared only when it is not already the no_track text, so a
                        // "no track" message survives a stop.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Playing:

                        // Start track progress update
                        activity.refreshSeekBar();

                        // Switch buttons to Pause state
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        break;

                    case Paused:

                        // Switch buttons to Play state
                        activity.updatePlayPauseButtons(false);
                        // The time view starts blinking to mark the pause. Any later Preparing,
                        // Stopped or Playing broadcast stops it.
                        activity.startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Update enabled/disabled state of list items for current playing item
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                // The adapter is refreshed after every state broadcast, including the default
                // case, so list items can re-evaluate which one is playing.
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            // Test for change in playback position
            else if ("com.prisanix.abdelhamid.kichk.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing SEEK_POSITION extra defaults to 0, which puts the bar and the time
                    // text back at the start.
                    int position = intent.getIntExtra("com.prisanix.abdelhamid.kichk.extra.SEEK_POSITION", 0);

                    // Update seekBar/time display with actual player position
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            // Update the track title text
            else if ("com.prisanix.abdelhamid.kichk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                message = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes no_track. Non-empty text is blanked when the
                // service is stopped and the title is not no_track, which matches what the Stopped
                // case does to the title.
                if (message == null || message.length() == 0) message = activity.getString(R.string.no_track);
                else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) message = "";
                activity.setTrackTitle(message);
            }

            // Audio service track change only
            else if ("com.prisanix.abdelhamid.kichk.broadcast.TRACK_CHANGED".equals(action)) { }

            // Test for a service error
            else if ("com.prisanix.abdelhamid.kichk.broadcast.ERROR".equals(action)) {

                // Show the error message
                message = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.ERROR_MESSAGE");
                // A missing ERROR_MESSAGE extra leaves the current title unchanged.
                if (message != null) activity.setTrackTitle(message);
            }
        }
    }
}
