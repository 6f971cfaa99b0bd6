package com.prisanix.abdelhamid.kichk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List screen for one fixed playlist built from the Audio71563 track arrays. Playback runs in
 * AudioService, which this activity binds to in onStart and unbinds from in onStop. Most controls
 * drive the service only while it holds a playlist matching this one (see isPlaylistPlaying);
 * otherwise they act on the local playlist alone.
 */
public class Audio71563 extends SherlockListActivity implements
	View.OnClickListener
{
    static boolean firstRun = true;
    
	/**
	 * Shared by all instances; onCreate reads its "classic" setting to set up the action bar.
	 */
	private static ThemeHelper themeProvider = new ThemeHelper();
	
	/**
	 * Added to every list position before it is used as a playlist index: in onCreateContextMenu,
	 * onContextItemSelected and onListItemClick. All three must add the same offset, or menu
	 * actions hit the wrong track.
	 */
	private int itemOffset;
	
	/**
	 * State of the track info dialog (id 2). It is written in onSaveInstanceState and read back in
	 * onCreate, so an open dialog and its scroll offset survive recreation.
	 */
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Loader started by onPrepareDialog for dialog 3; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoLoadTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Audio71563_CacheRefreshTask cacheRefreshTask;
	private View trackInfoView;
	
	private Audio71563_PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int lastDisplayRotation;
	Playlist playlist;
	CacheStore playlistLoadTask;
	/**
	 * True when the track arrays describe a playlist that the playlist manager service has to
	 * expand. The playlist is then loaded from or saved to the JSON file instead of being built in
	 * place.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request read by updateListView, which clears it after use. onCreate resets it on
	 * every creation.
	 */
	boolean pendingPlaylistSync;
	
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	
	private ServiceConnection audioServiceConnection;
	private Audio71563_AudioServiceReceiver audioServiceReceiver;
	private Audio71563_SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it only in that case.
	 */
	int themeId = -1;
    
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, which applies it once and
     * then clears it.
     */
    private Parcelable listState;
    
    ProgressIndicator progressIndicator;
    /**
     * Posted on the seek bar one second ahead while the service is playing.
     */
    Runnable positionUpdater;
    /**
     * The last title passed to setTrackTitle. It is saved in the instance state, and the service
     * receiver compares it with the no_track placeholder.
     */
    String statusText;
    private PlayerType playerMode;
    
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressOnActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    
    /**
     * One toast is reused, so each mode change replaces the shown text instead of queuing another
     * toast.
     */
    private Toast statusToast = null;
    
    AudioService audioService;
    /**
     * Cleared in onStop after unbinding.
     */
    boolean serviceBound;
    /**
     * Keeps onStart and playTrack from binding a second time while a bind is still pending. onStop
     * resets it together with serviceBound.
     */
    private boolean serviceBindRequested;
    
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    
    private TextView trackTitleView;
    
    private ImageView backgroundImageView;
    
    /**
     * These flags gate the context menu entries and the share action. The constructor turns all of
     * them on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareItemEnabled;
    private boolean shareMenuEnabled;
    
    boolean blinkOn;
    
    private ImageButton playButton, pauseButton;
    
    boolean cacheBound;
    AudioCacheService audioCacheService;
    private ServiceConnection audioCacheConnection;
    
    /**
     * Created while the activity is being constructed on the main thread, so its runnables run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Connections and runnables are created once per instance and reused across every bind and
     * unbind.
     */
    public Audio71563()
    {
        this.lastDisplayRotation = -1;
        this.audioServiceConnection = new Audio71563_AudioServiceConnection(this);
        this.audioCacheConnection = new Audio71563_CacheServiceConnection(this);
        this.progressIndicator = new ProgressIndicator(new Audio71563_BlinkRunnable(this));
        this.positionUpdater = new Audio71563_ProgressUpdater(this);
        this.playerMode = PlayerType.STREAM;
        this.themeId = -1;
        
        this.serviceBound = false;
        
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareItemEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkOn = false;
    }
    
    /**
     * Builds the "listening to" text for one item. Example: title "A", album "B", no artist, year
     * "1990" gives "A (B, 1990)", and a link item also gets its filename after a space. A null or
     * empty title uses the filename alone, or an empty string if that is also null or empty. A
     * null item formats an empty string.
     */
    private String describeItem(AudioItem item)
    {
    	String title = "";
    	if (item != null)
    	{
    		title = item.getTitle();
    		if (title != null && title.length() > 0)
    		{
    			String album = item.getAlbum();
    			String artist = item.getArtist();
    			String year = item.getYear();
    			boolean hasAlbum = (album != null && album.length() > 0);
    			boolean hasArtist = (artist != null && artist.length() > 0);
    			boolean hasYear = (year != null && year.length() > 0);
    			if (hasAlbum || hasArtist || hasYear)
    			{
    				title += " (";
            		if (hasAlbum)
            		{
            			title += album;
            			if (hasArtist)
            				title += ", " + artist;
            			if (hasYear)
            				title += ", " + year;
            		}
            		else if (hasArtist)
            		{
            			title += artist;
            			if (hasYear)
            				title += ", " + year;
            		}
            		else if (hasYear)
            			title += year;
            		title += ")";
    			}
    			if (item.isLink())
    			{
    				if (title.length() > 0)
    					title += " ";
    				title += item.getFilename();
    			}
    		}
    		else
    		{
    			title = item.getFilename();
    			if (title == null || title.length() <= 0)
    				title = "";
    			else
    				title = item.getFilename();
    		}
    	}
    	return getString(R.string.listening_to, title);
    }
    
    /**
     * Asks SetRingtoneService to install the track at pos as a ringtone, notification or alarm
     * sound. It needs mounted external storage, a playlist, a valid index and a non-live item, and
     * each failure shows its own toast. type must be one of the three RingtoneManager types,
     * because ringtoneTypeName throws for any other value.
     */
    private void startSetRingtone(int pos, int type)
    {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(
        	Environment.getExternalStorageState());
        if (mediaMounted)
        {
        	if (playlist != null)
        	{
        		AudioItem item;
        		boolean positionValid = playlist.isValidIndex(pos);
        		if (positionValid)
        			item = playlist.getItem(pos);
        		else
        			item = null;
    	        if (item != null)
    			{
    	        	Media media = item.getMedia();
    	        	if (media.isLiveStream())
    	        	{
        	            Toast.makeText(this,
        	            	getString(R.string.unable_to_set_live_stream,
        	            		ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	        	}
    	        	else
    	        	{
    	        		// A ringtone is refused only on devices without telephony. Notification
    	        		// and alarm sounds are allowed on every device.
    	        		boolean ok;
    	        		if (this.isPhoneDevice())
	    	        		ok = true;
    	        		else if (type != RingtoneManager.TYPE_RINGTONE)
	    	        		ok = true;
    	        		else
    	        			ok = false;
    	        		if (ok)
    	        		{
    	                    Intent intent = new Intent(this,
    	                    	SetRingtoneService.class);
                            intent.putExtra(
                                "com.prisanix.abdelhamid.kichk.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                "com.prisanix.abdelhamid.kichk.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                            intent.putExtra(
                                "com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
    	        		}
    	        		else
    	        		{
        	                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
        	                	Toast.LENGTH_LONG).show();
    	        		}
    	        	}
    			}
    	        else
    				Toast.makeText(this, R.string.error_could_not_get_selected_item,
    					Toast.LENGTH_LONG).show();
        	}
        	else
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this,
            	getString(R.string.unable_to_set_no_external_storage,
            		ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillis as
     * the maximum age. onCreate passes 0 when a track info dialog is being restored and 86400000
     * (24 hours) otherwise. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.action.LOAD",
            null,
            this,
            Audio71563_PlaylistManager.class);
        intent.putExtra(
        	"com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME",
            "Audio71563_playlist.json");
        intent.putExtra(
            "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Creates the adapter on the first call and swaps in the current playlist on later calls. It
     * then restores the row and pixel offset stored by saveListPosition.
     */
    void updateListView(ListView listView)
    {
    	if (listView != null)
    	{
    		if (getListAdapter() == null)
    		{
            	setListAdapter(new PlaylistAdapter(
                	this, // context
                	playlist, // items
                	R.layout.audio_list_row_audio71563)); // view to use
    		}
    		else
    		{
            	PlaylistAdapter adapter = (PlaylistAdapter)
            		getListAdapter();
            	if (adapter != null)
            		adapter.setPlaylist(playlist);
    		}
        	
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            
            // One-shot sync: start track 0 when the service is idle, or stopped on a different
            // playlist, and then clear the request.
            if (pendingPlaylistSync && playlist != null &&
                audioService != null)
            {
                boolean playlistLoaded = playlist.matches(
                    audioService.getPlaylist());
                if (audioService.isStopped() ||
                	(audioService.isStopped() && !playlistLoaded))
                {
                	playTrack(0);
                }
                pendingPlaylistSync = false;
            }
    	}
    	
    }
    
    /**
     * Unknown modes fall back to the "off" icon.
     */
    void updateShuffleIndicator(PlaylistMode mode)
    {
        ImageView indicator = (ImageView) findViewById(
            R.id.indicator_shuffle);
        if (indicator != null)
        {
        	switch (mode)
			{
				case SEQUENTIAL:
		        	indicator.setImageDrawable(getResources().getDrawable(
		        		R.drawable.ic_indicator_shuffle_off));
		        	break;
				case SHUFFLE:
		        	indicator.setImageDrawable(getResources().getDrawable(
		        		R.drawable.ic_indicator_shuffle_on));
		        	break;
				default:
		        	indicator.setImageDrawable(getResources().getDrawable(
		        		R.drawable.ic_indicator_shuffle_off));
		        	break;
        	}
        }
    }
    
    /**
     * Applies the mode to both the local and the service playlist. It is then stored under
     * PLAYLIST_MODE, so getPlaylistMode and later launches return it. A null or empty statusText
     * shows no toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String statusText)
    {
        if (playlist != null)
        {
        	playlist.setPlaylistMode(mode);
        	if (mode == PlaylistMode.SHUFFLE)
        		playlist.shuffle();
        }
        
        Playlist servicePlaylist;
        if (audioService != null)
        	servicePlaylist = audioService.getPlaylist();
        else
        	servicePlaylist = null;
        if (servicePlaylist != null)
        {
        	servicePlaylist.setPlaylistMode(mode);
        	// The service playlist is shuffled only when its order differs from the local one.
        	// With no local playlist it is always shuffled.
        	if (mode == PlaylistMode.SHUFFLE)
        	{
        		boolean shuffle;
        		if (playlist != null)
        			shuffle = !servicePlaylist.hasSameOrder(playlist);
        		else
        			shuffle = true;
        		if (shuffle)
        			servicePlaylist.shuffle();
        	}
        }
        
        updateShuffleIndicator(mode);
        
        // The same preferences file that getPlaylistMode and getRepeatMode read.
        SharedPreferences preferences = getSharedPreferences(
            "com.prisanix.abdelhamid.kichk.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (statusText != null && statusText.length() > 0)
        	showToast(statusText);
    }
    
    /**
     * Unknown modes fall back to the "off" icon.
     */
    void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(
            R.id.indicator_repeat);
        if (indicator != null)
        {
        	switch (mode)
            {
                case OFF:
                	indicator.setImageDrawable(getResources().getDrawable(
                		R.drawable.ic_indicator_repeat_off));
                	break;
                case ONE_TRACK:
                	indicator.setImageDrawable(getResources().getDrawable(
                		R.drawable.ic_indicator_repeat_one));
                	break;
                case ALL_TRACKS:
                	indicator.setImageDrawable(getResources().getDrawable(
                		R.drawable.ic_indicator_repeat_all));
                	break;
                default:
                	indicator.setImageDrawable(getResources().getDrawable(
                		R.drawable.ic_indicator_repeat_off));
                	break;
            }
        }
    }
    
    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String statusText)
    {
        if (audioService != null)
        	audioService.setRepeatMode(mode);
        if (playlist != null)
        	playlist.setRepeatMode(mode);
        updateRepeatIndicator(mode);
        
        SharedPreferences preferences = getSharedPreferences(
            "com.prisanix.abdelhamid.kichk.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (statusText != null && statusText.length() > 0)
        	showToast(statusText);
    }
    
    /**
     * A null or empty text shows nothing.
     */
    private void showToast(String statusText)
    {
        if (statusText != null && statusText.length() > 0)
        {
        	if (statusToast == null)
                statusToast = Toast.makeText(this, "",
                    Toast.LENGTH_SHORT);
            if (statusToast != null)
            {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }
    
    /**
     * Pause is shown only when activePlayer is true and the service holds this playlist; play is
     * shown otherwise. Exactly one of the two buttons is visible.
     */
    void updatePlayPauseButtons(final boolean activePlayer)
    {
    	boolean playlistPlaying = activePlayer && isPlaylistPlaying();
    	
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
        	if (playlistPlaying)
        		playButton.setVisibility(View.GONE);
        	else
        		playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
        	if (playlistPlaying)
        		pauseButton.setVisibility(View.VISIBLE);
        	else
        		pauseButton.setVisibility(View.GONE);
        }
    }
    
    // True when the given track has already been downloaded to the cache
    boolean isCached(String filename)
    {
    	// False before the cache service is connected, or when the filename is null or empty.
    	return audioCacheService != null && filename != null &&
    		filename.length() > 0 &&
    		new File(audioCacheService.getTargetPath(filename)).exists();
    }
    
    /**
     * Selects pos locally, hands the playlist to the service and starts it with TRACK_INDEX set to
     * pos. The item is read through the list adapter, so the adapter must already exist. When not
     * yet bound, the same intent is used to bind; otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int pos)
    {
		if (playlist != null)
			playlist.setCurrentIndex(pos);
    	
		AudioItem item = (AudioItem) getListAdapter().getItem(pos);
		if (item != null && audioService != null)
		{
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoplay(false);
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra(
                "com.prisanix.abdelhamid.kichk.extra.TRACK_INDEX", pos);
            startService(intent);
            
            // Cleared so that updateSeekBar looks the view up again and refreshes the title.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            	updateSeekBar();
		}
    }
    
    /**
     * Hands newPlaylist to the service and carries over the service's current track and playback
     * state. If the service holds a playlist that differs from the activity's and does not match
     * newPlaylist, the method returns without changing anything.
     */
    static void applyPlaylist(Audio71563 activity,
    	Playlist newPlaylist)
    {
        if (activity.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
            	Playlist.checkConsistency();
            	if (!servicePlaylist.sameAs(activity.playlist))
                {
            		if (!servicePlaylist.matches(newPlaylist))
            			return;
                    // The service's own index is kept only if it still points at the item being
                    // played. Otherwise the item is looked up in newPlaylist, first as an item and
                    // then by filename. An index of -1 leaves newPlaylist's current index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(
                    	servicePlaylist.getItem(index),
                    	activity.audioService.getCurrentItem()))
                    {
                    	AudioItem item =
                    		activity.audioService.getCurrentItem();
                    	if (item != null)
                    	{
                    		index = newPlaylist.indexOfItem(item);
                            if (index == -1)
                            	index = newPlaylist.indexOfFilename(item.getFilename());
                    	}
                    	else
                    		index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
            	newPlaylist.setPlaybackState(activity.audioService.getState());
            }
        	activity.audioService.setPlaylist(newPlaylist);
        	activity.audioService.syncPlaylist();
        }
    }
    
    private void setTotalTime(String totalTime)
    {
    	if (totalTimeView == null)
        	totalTimeView = (TextView) findViewById(R.id.time_total);
    	if (totalTimeView != null)
    		totalTimeView.setText(totalTime);
    }
    
    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
    	String name;
    	switch (type)
    	{
    		case RingtoneManager.TYPE_RINGTONE:
    			name = getString(R.string.ringtone);
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			name = getString(R.string.notification_sound);
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			name = getString(R.string.alarm_sound);
    			break;
    		default: throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return name;
    }
    
    void setCurrentTime(final String currentTime)
    {
    	if (currentTimeView == null)
        	currentTimeView = (TextView)findViewById(
        		R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(currentTime);
    }
    
    /**
     * Also records the title in statusText, which is saved with the instance state.
     */
    final void setTrackTitle(final String title)
    {
    	statusText = title;
    	if (trackTitleView == null)
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(title);
    }
    
    /**
     * Builds a playlist with no tracks set, using the stored modes, and hands it to the playlist
     * manager. The service is asked to fill it from the four track arrays and save it as JSON. The
     * refresh spinner runs until PLAYLIST_EXPANDED or ERROR arrives. If the builder returns null,
     * the current list is only redrawn.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio71563_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist newPlaylist = builder
            .setId("Audio71563/playlist_496800_503402_71563")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setClassName(getClass().getName())
            .build();
        if (newPlaylist != null)
        {
            // The playlist goes through the manager's static slot and must be set before the
            // service is started.
            Audio71563_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71563_track_files);
            intent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71563_track_titles);
            intent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71563_track_descriptions);
            intent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71563_track_types);
            intent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME",
                "Audio71563_playlist.json");
            intent.putExtra(
                "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
            startService(intent);
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this,
            	R.string.unable_to_expand_playlist,
            	Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }
	
	/**
	 * The stored REPEAT_MODE takes priority. Because it defaults to OFF it is never null when
	 * preferences exist, so the fallbacks below run only without preferences. A stored name that
	 * is not a RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        
        SharedPreferences preferences = getSharedPreferences(
            "com.prisanix.abdelhamid.kichk.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            mode = RepeatMode.valueOf(
                preferences.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.getRepeatMode();
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        
        return mode;
    }
    
    /**
     * Same rules as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode mode = null;
        
        SharedPreferences preferences = getSharedPreferences(
            "com.prisanix.abdelhamid.kichk.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            mode = PlaylistMode.valueOf(
                preferences.getString(
                    "PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.getPlaylistMode();
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = PlaylistMode.SEQUENTIAL;
        }
        
        return mode;
    }
    
    /**
     * Stores the first visible row and its pixel offset so updateListView can restore the scroll
     * position. It also stores the playback state and the current track index when a playlist
     * exists.
     */
    private void saveListPosition()
    {
        int index = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        // With no child views the offset is 0.
        int top = (firstChild == null) ? 0 : firstChild.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                	editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /**
     * True when the service holds a playlist matching this one, whatever its playback state.
     */
    final boolean isPlaylistPlaying()
    {
        return audioService != null &&
        	playlist != null &&
        	playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * A device with no TelephonyManager is treated as a phone.
     */
    private boolean isPhoneDevice()
    {
    	boolean phone;
    	
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
        	Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        	phone = telephonyManager.getPhoneType() !=
        		TelephonyManager.PHONE_TYPE_NONE;
        else
        	phone = true;
        
        return phone;
    }
    
    /**
     * Share text is the service's now-playing text when it is prepared, ignoring the no_track
     * placeholder, with the filename added for link items. Otherwise it describes the local
     * current item. If both are empty it falls back to "listening to" plus the app title.
     */
    private Intent buildShareIntent()
    {
        String statusText = "";
        if (this.audioService != null &&
            this.audioService.isPrepared())
        {
            String title = this.audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
            	!title.equals(getString(R.string.no_track)))
            {
                statusText = getString(R.string.listening_to, title);
            }
            AudioItem currentItem =
                this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.isLink())
            {
    			if (statusText.length() > 0)
    				statusText += " ";
    			statusText += currentItem.getFilename();
            }
        }
        else if (this.playlist != null &&
        		this.playlist.getCurrentIndex() != -1)
        {
            statusText = describeItem(
            	this.playlist.getCurrentItem());
        }
        if (statusText.length() == 0)
        {
            statusText = getString(R.string.listening_to,
            	ThemeUtils.getAppTitle(this, this.themeId));
        }
    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
    	sendIntent.setType("text/plain");
    	sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
    	return sendIntent;
    }
    
    /**
     * Before the options menu exists, the request is only remembered; onCreateOptionsMenu shows
     * the spinner later.
     */
    private void showRefreshProgress()
    {
    	if (refreshMenuItem != null)
    	{
    		refreshMenuItem.setActionView(
    			R.layout.actionbar_indeterminate_progress);
    		progressOnActionReady = false;
    	}
    	else
    		progressOnActionReady = true;
    }
    
    /**
     * Static so the service receiver can call it; it leaves the bar at 0 and the time at 0:00.
     */
    static void resetSeekBar(Audio71563 activity)
    {
        if (activity.seekBar == null)
        	activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        if (activity.seekBar != null)
        	activity.seekBar.setProgress(0);
        activity.setCurrentTime("0:00");
    }
    
    /**
     * Also drops any pending spinner request, so a later menu rebuild does not show the spinner
     * again.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        	refreshMenuItem.setActionView(null);
        progressOnActionReady = false;
    }
    
    /**
     * Always looks the seek bar up again, because onStop drops the reference. A position or
     * duration of -1 shows 0:00. While playing, positionUpdater is posted once for one second
     * later. When the service does not hold this playlist, the bar is disabled.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
	        if (audioService != null && isPlaylistPlaying())
	        {
	            seekBar.setEnabled(true);
	            if (audioService.isPrepared())
	            {
	                seekBar.setMax(audioService.getDuration());
	                if (trackTitleView == null)
	                	setTrackTitle(audioService.getNowPlayingText());
	                int position = audioService.getPosition();
	                if (position != -1)
	                {
	                	seekBar.setProgress(position);
	                	setCurrentTime(TimeFormatter.format(position));
	                }
	                else
	            	{
		                seekBar.setProgress(0);
		                setCurrentTime("0:00");
	            	}
	                int totalTime = audioService.getDuration();
	                if (totalTime != -1)
	                	setTotalTime(TimeFormatter.format(totalTime));
	                else
	                	setTotalTime("0:00");
	                if (audioService.isPlaying())
	                	seekBar.postDelayed(positionUpdater, 1000);
	            }
	            else
	            	seekBar.setProgress(0);
	            // A new listener replaces the old one on every refresh.
	            seekBar.setOnSeekBarChangeListener(
	                new Audio71563_SeekBarListener(this));
	            updatePlayPauseButtons(audioService.isPlaying());
	        }
	        else
	        	seekBar.setEnabled(false);
        }
    }
    
    /**
     * Writes the current playlist to the JSON file through the playlist manager. The static slot
     * is filled before the service starts.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent(
            "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.action.SAVE",
            null,
            this,
            Audio71563_PlaylistManager.class);
        intent.putExtra(
        	"com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME",
            "Audio71563_playlist.json");
        Audio71563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	@Override
    protected void onActivityResult(int requestCode,
    	int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed()
	{
        // The helper runs before the default handling finishes the activity.
        LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Transport and mode buttons. Play always pushes this playlist into the service first. Prev
	 * and next drive the service only when it holds this playlist; otherwise they just move the
	 * local selection and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
	    if (v != null)
	    {
	    	int id = v.getId();
			if (id == R.id.play)
			{
	            if (audioService != null)
	            {
	                audioService.setPlaylist(playlist);
	                audioService.syncPlaylist();
		            Intent intent = new Intent(
		                audioService.getPlayAction(),
		                null,
		                this,
			            audioService.getClass());
		            // Resumes at the local current index, or at track 0 when there is no playlist.
		            intent.putExtra("com.prisanix.abdelhamid.kichk.extra.TRACK_INDEX",
		                playlist != null ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.prisanix.abdelhamid.kichk.extra.PLAYER_TYPE",
		            	0);
		            startService(intent);
	            }
			}
			else if (id == R.id.pause)
			{
	            if (audioService != null)
	            {
		            Intent intent = new Intent(
		                audioService.getPauseAction(),
		                null,
		                this,
			            audioService.getClass());
		            startService(intent);
	            }
			}
			else if (id == R.id.stop)
			{
	            if (audioService != null)
	            {
		            Intent intent = new Intent(
		                audioService.getStopAction(),
		                null,
		                this,
			            audioService.getClass());
		            startService(intent);
	            }
			}
			else if (id == R.id.prev)
			{
	            if (isPlaylistPlaying())
	            {
	                Intent intent = new Intent(
	                    audioService.getPreviousAction(),
	                    null,
	                    this,
	                    audioService.getClass());
	                startService(intent);
	            }
	            else if (playlist != null)
	            {
	                playlist.previous();
	                BaseAdapter adapter =
	                    (BaseAdapter) getListAdapter();
	                if (adapter != null)
	                	adapter.notifyDataSetChanged();
	            }
	            else
	                Toast.makeText(this, R.string.error_no_playlist,
	                	Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
	            if (isPlaylistPlaying())
	            {
	                Intent intent = new Intent(
	                    audioService.getNextAction(),
	                    null,
	                    this,
	                    audioService.getClass());
	                startService(intent);
	            }
	            else if (playlist != null)
	            {
	                playlist.advance(AdvanceType.MANUAL);
	                BaseAdapter adapter =
	                    (BaseAdapter) getListAdapter();
	                if (adapter != null)
	                	adapter.notifyDataSetChanged();
	            }
	            else
	                Toast.makeText(this, R.string.error_no_playlist,
	                	Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL)
				{
	                setPlaylistMode(
	                	PlaylistMode.SHUFFLE,
	                	getString(R.string.audio_shuffle_is_on));
				}
				else
				{
	                setPlaylistMode(
	                	PlaylistMode.SEQUENTIAL,
	                	getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
	            // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	            RepeatMode repeatMode = getRepeatMode();
	            switch (repeatMode)
	            {
	                case OFF:
	                    setRepeatMode(
	                    	RepeatMode.ONE_TRACK,
	                    	getString(R.string.repeating_current_song));
	                    break;
	                case ONE_TRACK:
	                    setRepeatMode(
	                    	RepeatMode.ALL_TRACKS,
	                    	getString(R.string.repeating_all_songs));
	                    break;
	                case ALL_TRACKS:
	                    setRepeatMode(
	                    	RepeatMode.OFF,
	                    	getString(R.string.repeat_is_off));
	                    break;
	            }
			}
	    }
	}
	
	/**
	 * The menu item id carries the list position set in onCreateContextMenu, and the group id
	 * selects the action. Every action re-reads the item from the playlist by index.
	 */
	@Override
	public boolean onContextItemSelected(
		android.view.MenuItem item)
	{
	    boolean handled = true;
	    
	    int index = item.getItemId();
	    // An item id of -1 carries no position, so default handling applies.
	    if (index != -1)
	    {
	    	index += itemOffset;
	    	switch (item.getGroupId())
	    	{
	    		case 1:
	    			if (ringtoneEnabled)
	    				startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
	    			break;
    			case 2:
    				if (notificationEnabled)
    					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
    				break;
    			case 3:
    				if (alarmEnabled)
    					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
    				break;
    			case 4:
    				if (shareItemEnabled)
    				{
                    	Intent itemIntent = null;
                    	if (playlist != null)
                    	{
                    		AudioItem audioItem = playlist.getItem(index);
    	                    if (audioItem != null)
    	                    {
                                String itemText = describeItem(
                                	audioItem);
                                if (itemText.length() == 0)
	                                itemText = getString(
	                                	R.string.listening_to,
	                                	ThemeUtils.getAppTitle(this, themeId));
                                itemIntent =
                                	new Intent(Intent.ACTION_SEND);
                                itemIntent.setType("text/plain");
                                itemIntent.putExtra(
                                	Intent.EXTRA_TEXT, itemText);
    	                    }
    	                    else
    	                    	Toast.makeText(this,
    	                    		R.string.error_could_not_get_selected_item,
    	                    		Toast.LENGTH_LONG).show();
                    	}
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                            	Toast.LENGTH_LONG).show();
    	            	if (itemIntent != null)
    	            		startActivity(itemIntent);
    				}
    				break;
	    		// Remembers the item for dialog 3; onPrepareDialog then picks the loader by media
	    		// type.
	    		case 6:
	        		if (playlist != null)
	        		{
	        			AudioItem audioItem = playlist.getItem(index);
		                if (audioItem != null)
		                {
		                	Media media = audioItem.getMedia();
			                if (media.isLiveStream())
			                {
			                	trackInfoItem = audioItem;
			        	        showDialog(3);
			                }
			                else
			                {
			        	        trackInfoItem = audioItem;
			        	        showDialog(3);
			                }
		                }
	        		}
	    			break;
	    		// Downloads into the cache. Group 11 passes true and group 12 passes false, the
	    		// same values the intent fallback sends as AUTOPLAY. Live streams and
	    		// non-cacheable items are ignored. Without a connected cache service the request
	    		// is sent as an intent.
	    		case 11:
	        		if (playlist != null)
	        		{
	        			AudioItem audioItem = playlist.getItem(index);
		                if (audioItem != null && audioItem.isCacheable())
		                {
		                	Media media = audioItem.getMedia();
			                if (!media.isLiveStream())
			                {
			    	            if (audioCacheService != null)
			    	            	audioCacheService.download(
			    	            		audioItem.getFilename(), false, true);
			    				else
			    				{
				    	            Intent intent = new Intent(
				    		            "com.prisanix.abdelhamid.kichk.AudioCache.action.DOWNLOAD", null,
				    		            getApplicationContext(),
				    		            AudioCacheService.class);
				    	            intent.putExtra(
				    		            "com.prisanix.abdelhamid.kichk.extra.FROM_URI",
				    		            audioItem.getFilename());
				    	            intent.putExtra(
				    		            "com.prisanix.abdelhamid.kichk.extra.AUTOPLAY",
				    		            true);
				    	            startService(intent);
			    				}
			                }
		                }
	        		}
	    			break;
	    		case 12:
	        		if (playlist != null)
	        		{
	        			AudioItem audioItem = playlist.getItem(index);
		                if (audioItem != null && audioItem.isCacheable())
		                {
		                	Media media = audioItem.getMedia();
			                if (!media.isLiveStream())
			                {
			    	            if (audioCacheService != null)
			    	            	audioCacheService.download(
			    	            		audioItem.getFilename(), false, false);
			    				else
			    				{
				    	            Intent intent = new Intent(
				    		            "com.prisanix.abdelhamid.kichk.AudioCache.action.DOWNLOAD", null,
				    		            getApplicationContext(),
				    		            AudioCacheService.class);
				    	            intent.putExtra(
				    		            "com.prisanix.abdelhamid.kichk.extra.FROM_URI",
				    		            audioItem.getFilename());
				    	            intent.putExtra(
				    		            "com.prisanix.abdelhamid.kichk.extra.AUTOPLAY",
				    		            false);
				    	            startService(intent);
			    				}
			                }
		                }
	        		}
	    			break;
	    		// Cancelling works only with a connected cache service; otherwise it does nothing.
	    		case 13:
	        		if (playlist != null && audioCacheService != null)
	        		{
	        			AudioItem audioItem = playlist.getItem(index);
		                if (audioItem != null)
		                	audioCacheService.cancelDownload(audioItem.getFilename());
	        		}
	    			break;
	    		case 14:
	                playTrack(index);
	    			break;
	    		case 15:
	                playTrack(index);
	    			break;
	    		// Pauses or stops only when the chosen row is the current track of the playlist
	    		// the service holds.
	    		case 16:
	                if (audioService != null &&
	                    (playlist != null && playlist.matches(
	                        audioService.getPlaylist()) &&
	                    	playlist.isCurrentIndex(index)))
	                {
	                    audioService.syncPlaylist();
	                    audioService.setAutoplay(false);
	                    Intent intent = new Intent(
	                        audioService.getPauseAction(),
	                        null,
	                        this,
	                        audioService.getClass());
	                    startService(intent);
	                }
	    			break;
	    		case 17:
	                if (audioService != null &&
	                    (playlist != null && playlist.matches(
	                        audioService.getPlaylist()) &&
	                    	playlist.isCurrentIndex(index)))
	                {
	                    audioService.syncPlaylist();
	                    audioService.setAutoplay(false);
	                    Intent intent = new Intent(
	                        audioService.getStopAction(),
	                        null,
	                        this,
	                        audioService.getClass());
	                    startService(intent);
	                }
	    			break;
	    		// Restarts from the beginning. It seeks to 0 if the row is the playing track, and
	    		// it resets the saved cache position to 0 when the cache service is connected. The
	    		// list is redrawn only if one of these happened.
	    		case 18:
	                if (audioService != null && playlist != null)
	                {
	                    boolean seek = false;
	                    if (playlist.matches(
	                        audioService.getPlaylist()) &&
	                    	playlist.isCurrentIndex(index))
	                    {
	                        audioService.syncPlaylist();
	                        audioService.setAutoplay(false);
	                        audioService.seekTo(0);
	                        if (audioCacheService != null)
	                        	audioCacheService.setProgress(
	                            	playlist.getFilename(index),
	                            	0);
	                        seek = true;
	                    }
	                    else
	                    {
	                        if (audioCacheService != null)
	                        {
	                        	audioCacheService.setProgress(
	                            	playlist.getFilename(index),
	                            	0);
	                        	seek = true;
	                        }
	                    }
	                    if (seek)
	                    {
	                        BaseAdapter adapter =
	                            (BaseAdapter) getListAdapter();
	                        if (adapter != null)
	                        	adapter.notifyDataSetChanged();
	                    }
	                }
	    			break;
	    		// Deletes the cached file, through the connected service or by intent.
	    		case 19:
	        		if (playlist != null)
	        		{
	        			AudioItem audioItem = playlist.getItem(index);
		                if (audioItem != null)
		                {
			    			if (audioCacheService != null)
			    				audioCacheService.deleteFile(audioItem.getFilename());
			    			else
			    			{
					            Intent intent = new Intent(
						            "com.prisanix.abdelhamid.kichk.AudioCache.action.DELETE", null,
						            getApplicationContext(),
						            AudioCacheService.class);
					            intent.putExtra(
						            "com.prisanix.abdelhamid.kichk.extra.FROM_URI",
						            audioItem.getFilename());
					            startService(intent);
			    			}
		                }
	        		}
	    			break;
	    		default:
	    			handled = super.onContextItemSelected(item);
	    	}
	    }
	    else
	    	handled = super.onContextItemSelected(item);
	    return handled;
	}
	
	/**
	 * Order matters: inflate the controls, wire the buttons, apply the theme, restore the dialog
	 * and title state, and then decide how to obtain the playlist.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(
            R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            	stub.setVisibility(View.GONE);
            else
            {
                TextView playingView = (TextView) inflated.findViewById(
                    R.id.track_title);
                if (playingView != null)
                {
                    // If the color cannot be parsed, the text keeps its layout color.
                    try
                    {
                        playingView.setTextColor(
                        	Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
        }
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        	prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        	next.setOnClickListener(this);
        View buttonView = findViewById(R.id.indicator_shuffle_box);
        if (buttonView != null)
        	buttonView.setOnClickListener(this);
        buttonView = findViewById(R.id.indicator_repeat_box);
        if (buttonView != null)
        	buttonView.setOnClickListener(this);
        
        if (this.themeId == -1)
            this.themeId = ThemeUtils.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
        	ThemeUtils.setupActionBar(actionBar, false, themeProvider.getSetting(this, "classic"));
        	ThemeUtils.applyTheme(this, actionBar, themeId);
        }
        
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        backgroundImageView = (ImageView) findViewById(
        	R.id.background_image);
        if (backgroundImageView != null)
        {
        	ImageLoader.loadImage(
        		backgroundImageView,
        		getResources(),
        		R.drawable.audio71563_background_image);
        }
        
        View frostingView = findViewById(R.id.background_frosting);
        // ARGB value: a dark grey with alpha 0x7f, about half transparent, over the background
        // image.
        if (frostingView != null)
	        frostingView.setBackgroundColor(0x7f333333);
        
        boolean gettingTrackInfo = false;
        
    	if (savedInstanceState != null)
    	{
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		trackInfoItem = (AudioItem) savedInstanceState.getParcelable(
    			"GettingTrackInfo");
    		
    		// A track info request was in progress, so the playlist is reloaded below with a
    		// maximum age of 0.
    		if (trackInfoItem != null)
    			gettingTrackInfo = true;
    		
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt(
    			"TrackInfoScrollY", 0);
    
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            	setTrackTitle(statusText);
            progressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
        pendingPlaylistSync = false;
    	
        // When the playlist manager is not active, the playlist is loaded from its JSON file if
        // expandable, or built directly from the arrays. When it is active, nothing is started
        // here, and the playlist arrives through the receiver registered in onStart.
        if (!Audio71563_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
            	R.array.Audio71563_track_types,
            	R.array.Audio71563_track_files);
            if (playlistExpandable)
            {
    			needRefreshAction = true;
    			// a saved playlist may be up to one day old
                loadPlaylistFile(showingTrackInfo || gettingTrackInfo ? 0 : 86400000);
            }
            else
            {
        		// Create new playlist for app
                PlaylistBuilder builder = new PlaylistBuilder(this);
		    	playlist = builder
		    	    .setId("Audio71563/playlist_496800_503402_71563")
			        .setTracks(
			        	this,
			        	R.array.Audio71563_track_files,
			        	R.array.Audio71563_track_titles,
			        	R.array.Audio71563_track_descriptions,
		    			R.array.Audio71563_track_types)
			        .setExpandMode(ExpandMode.AUTOMATIC)
			        .setPlaylistMode(getPlaylistMode())
			        .setRepeatMode(getRepeatMode())
			        .setClassName(getClass().getName())
			        .build();
		    	// A non-expandable playlist never goes through the manager, so the list is filled
		    	// right away.
		    	updateListView(listView);
            }
        }
        else
        {
    		if (savedInstanceState == null)
    		{
    			playlistExpandable = Playlist.isExpandable(this,
    				R.array.Audio71563_track_types,
    				R.array.Audio71563_track_files);
    			// Only on a fresh start; a restored state already carries these flags.
    			needRefreshAction = playlistExpandable;
    		}
            if (Audio71563_PlaylistManager.isExpanding(this))
            	showRefreshProgress();
        }
    	
        // Hardware volume keys change the music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	lastDisplayRotation = display.getRotation();
	}
	
    /**
     * Each menu item id holds the raw list position, and onContextItemSelected adds itemOffset
     * again. Positions that are not valid indices get no entries. Track info needs a non-null
     * item, and the ringtone entry also needs telephony.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo itemInfo =
        	(AdapterView.AdapterContextMenuInfo)menuInfo;
        
        int index = itemInfo.position + itemOffset;
        
        if (playlist != null && playlist.isValidIndex(index))
        {
	        AudioItem item = playlist.getItem(index);
	        if (item != null)
	        {
		        menu.setHeaderTitle(
		        	item.getTitle());
		        menu.add(
		        	6,
		            itemInfo.position,
		            0,
		            R.string.audio_context_menu_track_info);
	        }
	        else
		        menu.setHeaderTitle(
		        	R.string.audio_context_menu_title);
	        if (ringtoneEnabled && isPhoneDevice())
	        {
	            menu.add(
	            	1,
	                itemInfo.position,
	                0,
	                R.string.audio_context_menu_ringtone);
	        }
			if (notificationEnabled)
	        {
	            menu.add(
	            	2,
	                itemInfo.position,
	                0,
	                R.string.audio_context_menu_notification_sound);
	        }
			if (alarmEnabled)
	        {
	            menu.add(
	            	3,
	                itemInfo.position,
	                0,
	                R.string.audio_context_menu_alarm_sound);
	        }
			if (shareItemEnabled)
			{
		        menu.add(
		        	4,
		        	itemInfo.position,
		        	0,
		        	R.string.audio_context_menu_share);
			}
        }
	}
    
	/**
	 * Dialog ids: 0 is About, 2 is the track info view, and 3 is the progress dialog shown while
	 * track info loads. onPrepareDialog fills 2 and starts the loader for 3, and cancelling 3 goes
	 * to Audio71563_CancelTaskOnCancelListener.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    Dialog dialog;
	    switch (id)
	    {
	        case 0:
	        	dialog = AboutDialogHelper.createAboutDialog(this);
	        	break;
	        case 3:
	            ProgressDialog progressDialog =
	                new ProgressDialog(this);
	            progressDialog.setMessage(getString(
	                            R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(
		        	new Audio71563_CancelTaskOnCancelListener(this));
		        dialog = progressDialog;
	            break;
	        case 2:
		        LayoutInflater inflater = LayoutInflater.from(this);
		        // Kept so that onPrepareDialog and onSaveInstanceState can fill it and read its
		        // scroll offset.
		        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		        dialog = new AlertDialog.Builder(this)
			    	.setTitle(R.string.track_info_dialog_title)
	    	        .setView(trackInfoView)
	    	        .setPositiveButton(
	    	        	android.R.string.ok,
	    	            new Audio71563_DismissOnClickListener(this))
	    	        .setOnCancelListener(
	    	        	new Audio71563_DismissOnCancelListener(this))
		    	    .create();
		    	break;
	        default:
	        	dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}
	
	/**
	 * The share intent is built when the menu is created, so it reflects the state at that moment.
	 * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
	 * is shown now.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if (shareMenuEnabled)
	    {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null)
	        {
	        	ShareActionProvider actionProvider =
	        		(ShareActionProvider) shareItem.getActionProvider();
	            if (actionProvider != null)
	            {
	                actionProvider.setShareHistoryFileName("share_history.xml");
	                actionProvider.setShareIntent(buildShareIntent());
	            }
	        }
	    }
	    else
	    	menu.removeItem(R.id.share);
	    inflater.inflate(R.menu.default_options_menu, menu);
	    if (needRefreshAction)
	    {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnActionReady)
            	showRefreshProgress();
	    }
	    else
	    {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels the track info loader and drops the service and background image references so they
	 * are not held after destruction.
	 */
	@Override
    protected void onDestroy()
	{
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
	    if (trackInfoLoadTask != null)
	    {
	    	trackInfoLoadTask.cancel(true);
	        trackInfoLoadTask = null;
	    }
	    trackInfoItem = null;
        audioService = null;
        if (backgroundImageView != null)
        {
        	backgroundImageView.setImageDrawable(null);
        	backgroundImageView.setBackgroundDrawable(null);
        	backgroundImageView = null;
        }
	}
	
	/**
	 * Tapping a row plays it; indices that are negative after the offset are ignored.
	 */
	@Override
    protected void onListItemClick(ListView l, View v,
    	int position, long id)
	{
		int index = position + itemOffset;
	    if (index >= 0)
	        playTrack(index);
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Shuffle items return false, so ThemeUtils and the superclass still see them. Repeat items
	 * need a playlist and otherwise fall through the same way.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean handled;
	    switch (item.getItemId())
	    {
	        case R.id.stop:
	            if (audioService != null)
	            {
		            Intent intent = new Intent(
		                audioService.getStopAction(),
		                null,
		                this,
			            audioService.getClass());
		            startService(intent);
	            }
	            handled = true;
	            break;
	        case R.id.refresh:
	        	// The position is saved first so the expanded list reopens at the same row.
	        	saveListPosition();
	        	expandPlaylist();
	            handled = true;
	            break;
        	case R.id.share:
            	startActivity(buildShareIntent());
                handled = true;
                break;
	        case R.id.shuffle_mode_on:
		        setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
	        	break;
	        case R.id.shuffle_mode_off:
		        setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
	        	break;
	        case R.id.repeat_mode_off:
	            if (playlist != null)
	            {
			        setRepeatMode(RepeatMode.OFF, null);
	                handled = true;
	            }
	            else
		        	handled = false;
	        	break;
	        case R.id.repeat_mode_single:
	            if (playlist != null)
	            {
			        setRepeatMode(RepeatMode.ONE_TRACK, null);
	                handled = true;
	            }
	            else
		        	handled = false;
	        	break;
	        case R.id.repeat_mode_all:
	            if (playlist != null)
	            {
			        setRepeatMode(RepeatMode.ALL_TRACKS, null);
	                handled = true;
	            }
	            else
		        	handled = false;
	        	break;
	        case R.id.goto_current_track:
	            if (playlist != null)
	            {
	            	if (isPlaylistPlaying() && playlist.isValidIndex(playlist.getCurrentIndex()))
	            	{
	            		getListView().setSelection(playlist.getCurrentIndex() - itemOffset);
	            		handled = true;
	            		break;
	            	}
	            }
                Toast.makeText(
                	this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
	            handled = true;
	        	break;
	        default:
	        	handled = false;
	    	}
        if (handled || ThemeUtils.handleOptionsItem(this, item) ||
            super.onOptionsItemSelected(item))
        {
        	handled = true;
        }
        return handled;
	}
	
	/**
	 * The list position and current track are saved every time the screen leaves the foreground.
	 */
	@Override
    protected void onPause()
	{
        LifecycleHelper.onPause(this);
	    super.onPause();
	    saveListPosition();
	    retainingInstance = false;
	}
	
	/**
	 * Dialog 2 fills each field from the trackInfo strings and hides the heading, line and text of
	 * any empty one. Dialog 3 starts the loader that fits the item: remote for live streams, an
	 * asset descriptor for asset items, and file metadata otherwise.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
	    super.onPrepareDialog(id, dialog);
	    if (id == 2)
	    {
	        if (showingTrackInfo && trackInfoView != null)
	        {
                TextView textView = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null &&
                    	trackInfoTitle.length() > 0)
                    	textView.setText(trackInfoTitle);
                    else
                    	textView.setText(
                    		getString(R.string.track_has_no_title));
                }
                
                // Show artist
                
                View heading = trackInfoView.findViewById(
                    R.id.artist_heading);
                View line = trackInfoView.findViewById(
                    R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(
                    R.id.artist_text);
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0)
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);
                	if (line != null)
                		line.setVisibility(View.VISIBLE);
	                if (textView != null)
	                {
	                	textView.setText(trackInfoArtist);
	                	textView.setVisibility(View.VISIBLE);
	                }
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);
                	if (line != null)
                		line.setVisibility(View.GONE);
	                if (textView != null)
	                	textView.setVisibility(View.GONE);
                }
                
                // Show album
                
                heading = trackInfoView.findViewById(
                    R.id.album_heading);
                line = trackInfoView.findViewById(
                    R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(
                    R.id.album_text);
                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0)
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);
                	if (line != null)
                		line.setVisibility(View.VISIBLE);
	                if (textView != null)
	                {
	                	textView.setText(trackInfoAlbum);
	                	textView.setVisibility(View.VISIBLE);
	                }
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);
                	if (line != null)
                		line.setVisibility(View.GONE);
	                if (textView != null)
	                	textView.setVisibility(View.GONE);
                }
                
                // Show year
                
                heading = trackInfoView.findViewById(
                    R.id.year_heading);
                line = trackInfoView.findViewById(
                    R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(
                    R.id.year_text);
                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0)
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);
                	if (line != null)
                		line.setVisibility(View.VISIBLE);
	                if (textView != null)
	                {
	                	textView.setText(trackInfoYear);
	                	textView.setVisibility(View.VISIBLE);
	                }
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);
                	if (line != null)
                		line.setVisibility(View.GONE);
	                if (textView != null)
	                	textView.setVisibility(View.GONE);
                }
                
                // Show shoutcast info
                
                heading = trackInfoView.findViewById(
                    R.id.shoutcast_heading);
                line = trackInfoView.findViewById(
                    R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(
                    R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0)
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);
                	if (line != null)
                		line.setVisibility(View.VISIBLE);
	                if (textView != null)
	                {
	                	textView.setText(trackInfoShoutcast);
	                	textView.setVisibility(View.VISIBLE);
	                }
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);
                	if (line != null)
                		line.setVisibility(View.GONE);
	                if (textView != null)
	                	textView.setVisibility(View.GONE);
                }
                
                // Show description
                
                heading = trackInfoView.findViewById(
                    R.id.description_heading);
                line = trackInfoView.findViewById(
                    R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                    R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0)
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);
                	if (line != null)
                		line.setVisibility(View.VISIBLE);
	                if (textView != null)
	                {
	                	textView.setText(trackInfoDescription);
	                	textView.setVisibility(View.VISIBLE);
	                    ScrollView scrollView = (ScrollView)
	                    	trackInfoView.findViewById(
	                        	R.id.scrollview);
	                    if (scrollView != null)
	                    {
	                    	// Posted so that scrolling runs after the view has been laid out.
	                    	scrollView.post(new Audio71563_ScrollToPositionRunnable(
	                    		this, scrollView));
	                    }
	                }
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);
                	if (line != null)
                		line.setVisibility(View.GONE);
	                if (textView != null)
	                	textView.setVisibility(View.GONE);
                }
	        }
	    }
	    else if (id == 3)
	    {
	    	AudioItem audioItem = trackInfoItem;
	        if (audioItem != null)
	        {
	        	Media media = audioItem.getMedia();
	            if (media.isLiveStream())
	            {
	            	trackInfoItem = audioItem;
                    Audio71563_StreamInfoCallback metadataCallback =
                        new Audio71563_StreamInfoCallback(this, audioItem);
                    RemoteInfoLoader loadTask =
                           new RemoteInfoLoader(metadataCallback);
                    trackInfoLoadTask = loadTask;
                    loadTask.execute(new String[]{ audioItem.getFilename() });
	            }
	            else
	            {
		            Audio71563_TrackInfoCallback metadataCallback =
		                new Audio71563_TrackInfoCallback(this, audioItem);
		        	trackInfoItem = audioItem;
	        		if (audioItem.isAsset())
	        		{
		                MetadataLoadTask loadTask =
		                    new MetadataLoadTask(metadataCallback);
		                trackInfoLoadTask = loadTask;
		                try
	                    {
	            	        // Example: folder "audio" and file "a.mp3" give "audio/a.mp3". A null
	            	        // or empty folder uses the filename as it is.
	            	        // A recreated screen can restore this dialog before its playlist is loaded again.
	            	        String playlistFolder = playlist != null ? playlist.getFolder() : null;
	            	        String filename;
			            	String trackPath = audioItem.getFilename();
	            	        if (playlistFolder == null || "".equals(playlistFolder))
	            	            filename = trackPath;
	            	        else
	            	            filename = playlistFolder + "/" + trackPath;
                    		loadTask.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            
                            trackInfoLoadTask = null;
                            trackInfoItem = null;
                            
                            if (handler != null)
                            	handler.post(new Audio71563_TrackInfoRunnable(this, audioItem));
                        }

	        		}
	        		else
	        		{
	        			FileInfoTask loadTask = new FileInfoTask(metadataCallback);
	        			trackInfoLoadTask = loadTask;
	        			loadTask.execute(new String[]{ audioItem.getFilename() });
	        		}
	            }
	        }
	        else if (handler != null)
	        	handler.post(new Audio71563_TrackInfoErrorRunnable(this));
	    }
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
	    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
	    if (shuffleMenuItem != null)
	    {
	        SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
	        if (shuffleMenu != null)
	        {
	        	int menuId;
	        	if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
	        		menuId = R.id.shuffle_mode_off;
	            else
	            	menuId = R.id.shuffle_mode_on;
	            MenuItem item = shuffleMenu.findItem(menuId);
	            if (item != null)
	            	item.setChecked(true);
	        }
	    }
	    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
	    if (repeatMenuItem != null)
	    {
	        SubMenu repeatMenu = repeatMenuItem.getSubMenu();
	        if (repeatMenu != null)
	        {
	        	int menuId;
	            RepeatMode mode = getRepeatMode();
	            switch (mode)
	            {
	                case OFF:
	                	menuId = R.id.repeat_mode_off;
		        		break;
	                case ONE_TRACK:
	                	menuId = R.id.repeat_mode_single;
		        		break;
	                case ALL_TRACKS:
	                	menuId = R.id.repeat_mode_all;
		        		break;
	                default:
	                	menuId = R.id.repeat_mode_off;
		        		break;
	            }
	            MenuItem item = repeatMenu.findItem(menuId);
	            if (item != null)
	            	item.setChecked(true);
	        }
	    }
	    return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only for expandable playlists. EXPANDED status starts a new expansion, SAVED reloads with
	 * the one-day limit, and any other status does nothing.
	 */
	@Override
    protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
            LifecycleHelper.onRestart();
    	    PlaylistStatus status = Audio71563_PlaylistManager.readStatus(this);
    	    if (status == PlaylistStatus.EXPANDED)
    	    	expandPlaylist();
    	    else if (status == PlaylistStatus.SAVED)
    	    	loadPlaylistFile(86400000);
		}
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
        // The state is applied in onResume, once the list has its adapter.
        listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	    if (listState != null)
	    {
	        getListView().onRestoreInstanceState(listState);
	        listState = null;
	    }
        LifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
	    retainingInstance = true;
	    return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Keys must match those read in onCreate and onRestoreInstanceState. The dialog scroll offset
	 * is captured only while the track info dialog is showing.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
        
        // Also kept in the field, so a resume without recreation restores the same scroll
        // position.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
    	if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null)
    	{
            View verticalScroller = trackInfoView.findViewById(
                R.id.scrollview);
            if (verticalScroller != null)
            {
                trackInfoScrollY = verticalScroller.getScrollY();
                outState.putInt(
                    "TrackInfoScrollY",
                    trackInfoScrollY);
            }
    	}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressOnActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Binds at most once per start and registers the three receivers; onStop undoes both. The seek
	 * bar is refreshed last, using whatever service state is available.
	 */
	@Override
    protected void onStart()
	{
	    super.onStart();
        LifecycleHelper.onStart(this);
	    ThemeUtils.refreshTheme(getSupportActionBar(), themeId);
	    playerMode = PodcastPreferences.getPlayerType(this);
	    if (!serviceBound)
	    {
	        // Skipped when playTrack has already requested a bind.
	        if (!serviceBindRequested)
	        {
	            serviceBindRequested = true;
	            Intent bindIntent = new Intent(
	                "com.prisanix.abdelhamid.kichk.audio.action.START",
	                null,
	                this,
	                AudioService.class);
	            bindIntent.putExtra("com.prisanix.abdelhamid.kichk.extra.PLAYER_TYPE",
	            	0);
	            bindService(
	                bindIntent,
	                audioServiceConnection,
	                BIND_AUTO_CREATE);
	        }
	    }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.prisanix.abdelhamid.kichk.broadcast.STATE_CHANGED");
            filter.addAction(
            	"com.prisanix.abdelhamid.kichk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.prisanix.abdelhamid.kichk.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.prisanix.abdelhamid.kichk.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.prisanix.abdelhamid.kichk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio71563_AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
	            registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
            	"com.prisanix.abdelhamid.kichk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio71563_SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
	            registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
            	"com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio71563_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
	            registerReceiver(playlistManagerReceiver, filter);
        }
        updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless a save is already running. It then unbinds and
	 * unregisters everything set up in onStart, and drops view references so they are looked up
	 * again.
	 */
	@Override
	protected void onStop()
	{
	    super.onStop();
        if (playlistExpandable)
        {
            if (!Audio71563_PlaylistManager.isSavingOrExpanding(this))
        	    savePlaylist();
        }
	    if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
	    if (serviceBindRequested)
	    {
	        unbindService(audioServiceConnection);
	        serviceBound = false;
	        serviceBindRequested = false;
	    }
	    if (audioServiceReceiver != null)
	    {
	        unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
	    }
	    if (setRingtoneReceiver != null)
	    {
	        unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
	    }
	    if (playlistManagerReceiver != null)
	    {
	        unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
	    }
	    trackTitleView = null;
	    seekBar = null;
	    hideRefreshProgress();
        LifecycleHelper.onStop(this);
	}
	
	@Override
    protected void onUserLeaveHint()
    {
	}
}
