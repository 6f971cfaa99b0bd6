/*
 * Mirrors audio service broadcasts onto the Audio71563 screen: state changes drive the play/pause
 * buttons, seek bar, blinking time label and list, while position, now-playing text and error
 * broadcasts update the time label and title. Every broadcast is dropped unless the screen's
 * playlist is the one playing, and each view is checked for null before use.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;

public class Audio71563_AudioServiceReceiver extends BroadcastReceiver
{
	

	final Audio71563 activity;
	
	public Audio71563_AudioServiceReceiver(Audio71563 activity)
	{
		this.activity = activity;
	}
	
    @Override
	public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Broadcasts for another playlist are ignored so they cannot overwrite this screen's
        // controls.
        if (activity.isPlaylistPlaying())
        {
	        if ("com.prisanix.abdelhamid.kichk.broadcast.STATE_CHANGED".equals(action))
	        {
	            String state = intent.getStringExtra(
	                "com.prisanix.abdelhamid.kichk.extra.STATE");
	            intent.getIntExtra("com.prisanix.abdelhamid.kichk.extra.PLAYER_TYPE",
	            	0);
	            // The state extra must name a PlaybackState constant; valueOf throws on null or an
	            // unknown name.
	            PlaybackState playbackState = PlaybackState.valueOf(state);
	            switch (playbackState)
	            {
	            	// Preparing a new track resets the bar and time to zero and shows the
	            	// service's now-playing text as the title.
	            	case Preparing:
	                    if (activity.audioService != null)
	                    	activity.setTrackTitle(activity.audioService.getNowPlayingText());
	                    activity.updatePlayPauseButtons(true);
	                    if (activity.progressIndicator != null &&
	                        activity.currentTimeView != null)
	                    {
	                        activity.progressIndicator.stopBlinking();
	                        activity.currentTimeView.setVisibility(
	                            View.VISIBLE);
	                    }
	                    if (activity.seekBar != null)
	                    	activity.seekBar.setProgress(0);
	                    activity.setCurrentTime("0:00");
	            		break;
	            	case Playing:
	                    activity.updateSeekBar();
	                    activity.updatePlayPauseButtons(true);
	                    if (activity.progressIndicator != null &&
	                        activity.currentTimeView != null)
	                    {
	                        activity.progressIndicator.stopBlinking();
	                        activity.currentTimeView.setVisibility(
	                            View.VISIBLE);
	                    }
	            		break;
	            	// Pausing starts the time label blinking; the other handled states stop it and
	            	// leave the label visible.
	            	case Paused:
	                    activity.updatePlayPauseButtons(false);
	                    if (activity.progressIndicator != null)
	                    	activity.progressIndicator.startBlinking();
	            		break;
	            	// Stopped resets the seek bar through the static helper before the buttons
	            	// switch back.
	            	case Stopped:
	                    Audio71563.resetSeekBar(activity);
	                    activity.updatePlayPauseButtons(false);
	                    if (activity.progressIndicator != null &&
	                        activity.currentTimeView != null)
	                    {
	                        activity.progressIndicator.stopBlinking();
	                        activity.currentTimeView.setVisibility(
	                            View.VISIBLE);
	                    }
	                    // The title is cleared only when statusText holds something other than the
	                    // no-track text, so that placeholder stays on screen.
	                    if (activity.statusText == null ||
	                    	activity.statusText.equals(
	                    		activity.getString(
	                    			R.string.no_track)))
	                    {
	                    }
	                    else
	                    	activity.setTrackTitle("");
	            		break;
	            }
		        // The list is redrawn after any state broadcast, whichever case ran.
		        BaseAdapter adapter =
		            (BaseAdapter) activity.getListAdapter();
		        if (adapter != null)
		        	adapter.notifyDataSetChanged();
	        }
	        else if ("com.prisanix.abdelhamid.kichk.broadcast.POSITION_CHANGED".equals(action))
	        {
	            if (activity.seekBar != null)
	            {
	                // A missing extra reads as 0; the same millisecond value feeds both the bar
	                // and the label.
	                int msec = intent.getIntExtra(
	                    "com.prisanix.abdelhamid.kichk.extra.SEEK_POSITION", 0);
	                activity.seekBar.setProgress(msec);
	                activity.setCurrentTime(
	                    TimeFormatter.format(msec));
	            }
	        }
	        else if ("com.prisanix.abdelhamid.kichk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        {
	            String statusText = intent.getStringExtra(
	                "com.prisanix.abdelhamid.kichk.extra.NOW_PLAYING_TEXT");
	            // Null or empty text falls back to the no-track string.
	            if (statusText == null || statusText.length() == 0)
	            {
	                statusText = activity.getString(
	                    R.string.no_track);
	            }
	            else
	            {
	                // While the service is stopped and the title shows real text rather than the
	                // placeholder, a new text blanks it instead.
	                if (activity.audioService != null &&
	                    activity.audioService.getState() ==
	                        PlaybackState.Stopped &&
	                    	(activity.statusText != null &&
	                    		!activity.statusText.equals(
	                    			activity.getString(
	                    				R.string.no_track))))
	                	statusText = "";
	            }
	        	activity.setTrackTitle(statusText);
	        }
	        else if ("com.prisanix.abdelhamid.kichk.broadcast.TRACK_CHANGED".equals(action))
	        {
	        }
	        else if ("com.prisanix.abdelhamid.kichk.broadcast.ERROR".equals(action))
	        {
	            String errorMessage = intent.getStringExtra(
	                "com.prisanix.abdelhamid.kichk.extra.ERROR_MESSAGE");
	            // A broadcast without a message leaves the current title.
	            if (errorMessage != null)
	            {
		            activity.setTrackTitle(errorMessage);
	            }
	        }
        }
	}
}
