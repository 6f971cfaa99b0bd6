/*
 * Shows one playlist of audio tracks in a list screen, with play, pause, stop, previous, next,
 * shuffle and repeat controls that drive AudioService through intents, and per-track context
 * actions for sounds, sharing, caching, progress reset and track info. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio71566_PlaylistManager, whose
 * results come back through broadcast receivers. onStart binds AudioService and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the two calls must
 * stay paired. The fields playlist, audioService and audioCacheService are shared by almost every
 * method and each may be null at any time, so each use is guarded. Shuffle and repeat modes are
 * stored by enum name in one shared preferences file, written by setPlaylistMode and setRepeatMode
 * and read back by getPlaylistMode and getRepeatMode.
 */
package com.prisanix.abdelhamid.kichk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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
 * One OnClickListener serves every transport and indicator view; onClick tells them apart by view
 * id, so a new control only needs an id branch there and a setOnClickListener call in onCreate.
 */
public class Audio71566 extends SherlockListActivity
		implements View.OnClickListener
{
	/**
	 * -1 means the theme is not resolved yet; onCreate fills it from ThemeUtils.getThemeId only
	 * while it is still -1.
	 */
	int themeIndex = -1;
	/**
	 * Shared by all instances of the screen; onCreate reads its "classic" setting to set up the
	 * action bar.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	static boolean firstRun = true;
	
	private View trackInfoView;
	private Audio71566_CacheRefreshTask cacheRefreshTask;

	/**
	 * Holds the metadata task started by onPrepareDialog for dialog 3, so onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose information is being fetched; it is written to the saved state, and a
	 * non-null value on restore makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem gettingTrackInfoItem;

	/**
	 * The playlist shown in the list; it stays null until it is built in onCreate or supplied
	 * later, so every use checks for null.
	 */
	Playlist playlist;

	/**
	 * onCreate clears it; when it is true, the next updateList call that has both a playlist and a
	 * service may start track 0 and then clears it again.
	 */
	boolean pendingPlaylistSync;
	private Audio71566_PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set from Playlist.isExpandable on the track types and files arrays; it decides whether
	 * onRestart reloads and onStop saves the playlist, and it survives recreation through the
	 * saved state.
	 */
	private boolean playlistExpandable;

	private Audio71566_AudioServiceReceiver audioServiceReceiver;
	private Audio71566_SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private boolean retainingInstance;
	/**
	 * Present only when the menu keeps its refresh entry (needRefreshAction); showRefreshProgress
	 * and hideRefreshProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made while refreshMenuItem did not exist yet;
	 * onCreateOptionsMenu replays it once the item is there.
	 */
	private boolean refreshProgressVisible;

	TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageView backgroundImage;
	/**
	 * Added to a list position to get a playlist index, and subtracted to go back, as in the
	 * goto_current_track option; at 0 the two are equal.
	 */
	private int pageOffset;

	SeekBar seekBar;

	/**
	 * A single Toast is reused so that repeated mode taps replace the message instead of queueing
	 * new ones.
	 */
	private Toast toast = null;

	/**
	 * Null until the service connection supplies it, and set back to null in onDestroy; every
	 * intent sent to the service takes its action and class from this object.
	 */
	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * Guards against a second bindService call before the connection reports back; onStop clears
	 * it together with serviceBound after unbinding.
	 */
	private boolean serviceBindRequested = false;
	boolean cacheBound;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = true;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and survives recreation.
	 */
	private boolean needRefreshAction;
	
	AudioCacheService audioCacheService;
	
	/**
	 * The last text given to setTrackTitle; it is saved with the instance state and reapplied in
	 * onCreate, because the title view loses its text when the screen is rebuilt.
	 */
	String statusText;
	
	boolean blinkOn = false;

	private final Handler mainHandler = new Handler();
	/**
	 * The display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * The same connection object must reach both bindService (in onStart and playTrack) and
	 * unbindService (in onStop).
	 */
	private ServiceConnection audioServiceConnection = new Audio71566_AudioServiceConnection(this);

	/**
	 * Connection object for the cache service, built around this activity.
	 */
	private ServiceConnection cacheServiceConnection = new Audio71566_CacheServiceConnection(this);

	ProgressIndicator progressIndicator = new ProgressIndicator(
			new Audio71566_BlinkRunnable(this));

	/**
	 * List scroll state taken from onRestoreInstanceState and applied once in onResume; it is then
	 * cleared so that later resumes do not jump back.
	 */
	private Parcelable listState;
	/**
	 * Tells onPrepareDialog whether to fill dialog 2; it is saved and restored together with the
	 * track info strings below.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and read back as 0
	 * when no value was saved.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;

	/**
	 * Looked up lazily here and in updatePlayPauseButtons, because the controls come from a
	 * ViewStub inflated in onCreate.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Posted on the seek bar 1000 ms ahead by updateSeekBar while the service reports that it is
	 * playing.
	 */
	Runnable progressUpdater = new Audio71566_ProgressUpdater(this);

	/**
	 * Builds the share text for one track: the title plus a bracketed list of whichever album,
	 * artist and year are non-empty, or the bare uri when there is no title, all wrapped in the
	 * listening_to string. For example, title "Song", album "A", no artist and year "2001" give
	 * "Song (A, 2001)". A null item gives an empty label inside the wrapper.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label = "";

		if (item != null)
		{
			label = item.getTitle();

			// Without a title, the uri alone stands in and no metadata is added; an empty uri
			// leaves the label empty.
			if (label == null || label.length() <= 0)
			{
				label = item.getUri();
				if (label != null && label.length() > 0)
				{
					label = item.getUri();
				} else
				{
					label = "";
				}
			} else
			{
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				String album = item.getAlbum();
				if (album != null && album.length() > 0)
				{
					hasAlbum = true;
				}

				String artist = item.getArtist();
				if (artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}

				String year = item.getYear();
				if (year != null && year.length() > 0)
				{
					hasYear = true;
				}

				// Parentheses are added only when at least one of album, artist or year is
				// present, and the parts keep the order album, artist, year, joined by ", ".
				if (hasAlbum || hasArtist || hasYear)
				{
					label += " (";

					if (hasAlbum)
					{
						label += album;
						if (hasArtist)
						{
							label += ", " + artist;
						}

						if (hasYear)
						{
							label += ", " + year;
						}
					} else if (hasArtist)
					{
						label += artist;
						if (hasYear)
						{
							label += ", " + year;
						}
					} else if (hasYear)
					{
						label += year;
					}

					label += ")";
				}

				// Link items also carry their uri, after a space when a label already exists.
				if (item.isLink())
				{
					if (label.length() > 0)
					{
						label += " ";
					}

					label += item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed()
	{
		// The helper runs before super so that it sees the screen before the back press finishes
		// it.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			// Hands the screen's playlist to the service and syncs it before sending the play
			// intent, so that the index sent (the current index, or 0 with no playlist) refers to
			// this playlist; player type 0 is sent as well.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					if (playlist != null)
					{
						intent.putExtra("com.prisanix.abdelhamid.kichk.extra.TRACK_INDEX",
								playlist.getCurrentIndex());
					} else
					{
						intent.putExtra("com.prisanix.abdelhamid.kichk.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.prisanix.abdelhamid.kichk.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev)
			{
				// When the service plays this playlist, the service moves tracks itself; otherwise
				// only the local cursor moves and the adapter is redrawn so that the highlighted
				// row follows it.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null)
				{
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next)
			{
				// Same split as previous: the service's next action when this playlist is playing,
				// otherwise a MANUAL advance of the local cursor.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null)
				{
					playlist.advance(AdvanceType.MANUAL);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL goes back
				// to SEQUENTIAL.
				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
				// new mode each time.
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
			}
		}
	}

	/**
	 * The item id is the list position stored by onCreateContextMenu and the group id picks the
	 * action; pageOffset turns the position into a playlist index, so position 3 at offset 0 is
	 * track 3. A recognised group returns true without calling super, while an unknown group or an
	 * item id of -1 falls through to super.
	 */
	@Override
	public boolean onContextItemSelected(
			android.view.MenuItem item)
	{
		boolean result = false;
		boolean handled = true;

		int index = item.getItemId();
		if (index != -1)
		{
			index = index + pageOffset;

			switch (item.getGroupId())
			{
			// Groups 1 to 3 check the same flags that decide in onCreateContextMenu whether their
			// entries are offered; setAsSound does the remaining checks.
			case 1:
				if (ringtoneEnabled)
				{
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String label = buildTrackLabel(audioItem);
							// An empty label falls back to listening_to with the app title, the
							// same fallback buildShareIntent uses.
							if (label.length() == 0)
							{
								label = getString(R.string.listening_to,
										ThemeUtils
												.getAppTitle(this, themeIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, label);
						} else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// Only records the item and shows the progress dialog; onPrepareDialog for id 3 then
			// starts the actual metadata fetch.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.getTrackType().isLiveStream();
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Downloads the track and plays it afterwards; live streams and items that are not
			// cacheable are skipped. A bound cache service is called directly, otherwise a
			// DOWNLOAD intent carrying the uri and an autoplay flag starts it.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable())
					{
						if (!audioItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(
										audioItem.getUri(), false, true);
							} else
							{
								Intent intent = new Intent(
										"com.prisanix.abdelhamid.kichk.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.prisanix.abdelhamid.kichk.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra(
										"com.prisanix.abdelhamid.kichk.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
				}
				break;

			// Same as group 11, but with autoplay set to false.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable())
					{
						if (!audioItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(
										audioItem.getUri(), false, false);
							} else
							{
								Intent intent = new Intent(
										"com.prisanix.abdelhamid.kichk.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.prisanix.abdelhamid.kichk.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra(
										"com.prisanix.abdelhamid.kichk.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; with no service bound nothing happens, yet
			// the item still counts as handled.
			case 13:
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(
									audioItem.getUri());
						}
					}
				}
				break;

			case 14:
				playTrack(index);
				break;

			case 15:
				playTrack(index);
				break;

			// Pauses only when the service plays this playlist and the chosen row is its current
			// track; syncing and turning off autoplay come before the pause intent.
			case 16:
				if (audioService != null && playlist != null)
				{
					boolean playlistIsPlaying = isPlaylistPlaying();
					if (playlistIsPlaying && playlist.isCurrentIndex(index))
					{
						audioService.syncPlaylist();
						audioService.setAutoplay(false);

						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Stop follows the same rule as pause: only for the current track of the playing
			// playlist.
			case 17:
				if (audioService != null && playlist != null)
				{
					boolean playlistIsPlaying = isPlaylistPlaying();
					if (playlistIsPlaying && playlist.isCurrentIndex(index))
					{
						audioService.syncPlaylist();
						audioService.setAutoplay(false);

						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Resets stored progress to 0; for the current track of the playing playlist it also
			// seeks the player to 0. The list is redrawn only if something changed, which for
			// other tracks needs a bound cache service.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					boolean playlistIsPlaying = isPlaylistPlaying();
					if (playlistIsPlaying && playlist.isCurrentIndex(index))
					{
						audioService.syncPlaylist();
						audioService.setAutoplay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getFilename(index), 0);
						}

						changed = true;
					} else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getFilename(index),
									0);
							changed = true;
						}
					}

					if (changed)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file, directly through a bound cache service or through a DELETE
			// intent carrying the uri.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(
									audioItem.getUri());
						} else
						{
							Intent intent = new Intent(
									"com.prisanix.abdelhamid.kichk.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.prisanix.abdelhamid.kichk.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				handled = false;
				break;
			}
		} else
		{
			handled = false;
		}

		if (!handled)
		{
			result = super.onContextItemSelected(item);
		} else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Builds the screen, then restores saved state, then decides where the playlist comes from: a
	 * load request to the manager, a direct build from resources, or an already running manager
	 * job whose result will arrive later. Theme and listeners must be set before the playlist
	 * appears, since updateList may start playback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The playback controls are inflated into the stub; if inflation returns null, the
			// stub is hidden instead.
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id of their layout root.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView != null)
			{
				TextView trackTitle = (TextView) controlsView
						.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					// parseColor throws IllegalArgumentException on a bad string; the title then
					// keeps its layout colour.
					try
					{
						trackTitle.setTextColor(Color
								.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex)
					{
					}
				}
			} else
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null)
		{
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.indicator_repeat_box);
		if (view != null)
		{
			view.setOnClickListener(this);
		}

		if (themeIndex == -1)
		{
			themeIndex = ThemeUtils.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ThemeUtils.setupActionBar(actionBar, false,
					themeHelper.getSetting(this, "classic"));
			ThemeUtils.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		// Registering the list is what makes onCreateContextMenu receive AdapterContextMenuInfo
		// for each row.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio71566_background_image);
		}

		view = findViewById(R.id.background_frosting);
		if (view != null)
		{
			view.setBackgroundColor(0x7f333333);
		}

		boolean gettingTrackInfo = false;
		// Restores the track info dialog fields, the title, the refresh menu flags and the
		// expandable flag; missing keys leave them null, false or 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The title is applied at once so that the controls show the last known track before
			// the service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			refreshProgressVisible = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		pendingPlaylistSync = false;

		// When the manager is idle, an expandable playlist is loaded from its saved JSON with a
		// max age of 86400000 ms (24 × 60 × 60 × 1000, one day), while a fixed playlist is built
		// now from the four resource arrays with the stored modes and this class as owner.
		boolean managerBusy = Audio71566_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerBusy)
		{
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio71566_track_types,
					R.array.Audio71566_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAge = 86400000L;
				// A track info dialog that is shown or being fetched changes the requested max age
				// to 0.
				if (showingTrackInfo || gettingTrackInfo)
				{
					maxAge = 0L;
				}
				requestPlaylistLoad(maxAge);
			} else
			{
				playlist = new PlaylistBuilder(this)
						.setId("Audio71566/playlist_496800_503402_71566")
						.setTracks(this,
								R.array.Audio71566_track_files,
								R.array.Audio71566_track_titles,
								R.array.Audio71566_track_descriptions,
								R.array.Audio71566_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName())
						.build();
				updateList(listView);
			}
		} else
		{
			// While the manager is busy, a fresh start works out the expandable flag again, but a
			// recreated screen keeps the value it saved; if the manager is expanding,
			// showRefreshProgress records the request because the menu does not exist yet.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio71566_track_types,
						R.array.Audio71566_track_files);
			}

			boolean expanding = Audio71566_PlaylistManager.isExpanding(this);
			if (expanding)
			{
				showRefreshProgress();
			}
		}

		// Makes the volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

	/**
	 * The info cast holds because only the ListView was registered in onCreate. Every entry uses
	 * the list position as its item id, and onContextItemSelected adds pageOffset back; nothing is
	 * added when there is no playlist or the index is invalid, so the menu then has no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int index = info.position + pageOffset;

		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					// The track info entry (group 6) is offered only when the item exists; a null
					// item still gets the sound and share entries under a generic header.
					menu.setHeaderTitle(item.getTitle());

					menu.add(6,
							info.position,
							0,
							R.string.audio_context_menu_track_info);
				} else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry is offered only when hasTelephony holds.
				if (ringtoneEnabled)
				{
					if (hasTelephony())
					{
						menu.add(1,
								info.position,
								0,
								R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationEnabled)
				{
					menu.add(2,
							info.position,
							0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					menu.add(
							3,
							info.position,
							0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(4,
							info.position,
							0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dialog ids: 0 is about, 2 is track info, and 3 is the progress dialog shown while metadata
	 * is fetched. Cancelling dialog 3 goes to Audio71566_CancelTaskOnCancelListener.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case 0:
			dialog = AboutDialogHelper
					.createAboutDialog(this);
			break;

		case 2:
			// Kept in a field so that onPrepareDialog can fill the views and onSaveInstanceState
			// can read the scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Audio71566_DismissOnClickListener(this))
					.setOnCancelListener(new Audio71566_DismissOnCancelListener(this))
					.create();
			break;

		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog)
					.setOnCancelListener(new Audio71566_CancelTaskOnCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The audio menu is inflated first and the default menu second, so that refresh can be looked
	 * up after the second inflate. The share provider gets its intent once, when the menu is
	 * created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();

		MenuItem actionBarItem;

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareProviderEnabled)
		{
			actionBarItem = menu.findItem(R.id.share);
			if (actionBarItem != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider) actionBarItem
						.getActionProvider();
				if (shareProvider != null)
				{
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		
		menuInflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only when needRefreshAction is true; a progress request
		// recorded before the menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressVisible)
			{
				showRefreshProgress();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running metadata task and drops references to the service and the background
	 * image, clearing its drawables so the bitmap is no longer held by the view.
	 */
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		this.audioService = null;

		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The list position becomes a playlist index by adding pageOffset; a negative result is
		// ignored.
		int trackIndex = position + pageOffset;

		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Cases that set handled stop here; the rest go to ThemeUtils.handleOptionsItem and then to
	 * super. The shuffle cases apply the mode but leave handled false, so they go on to those
	 * handlers too.
	 */
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item)
	{
		boolean handled = false;

		Intent intent;

		switch (item.getItemId())
		{
		case R.id.stop:
			handled = true;
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.refresh:
			handled = true;

			// The scroll position is saved first so that updateList can restore it when the
			// expanded playlist comes back.
			savePreferences();
			expandPlaylist();
			break;

		case R.id.share:
			handled = true;

			startActivity(buildShareIntent());
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;

		// Scrolls to the current track only when the service holds a matching playlist with a
		// valid current index, subtracting pageOffset to get the list row; in every other case a
		// toast says there is no current track.
		case R.id.goto_current_track:
			if (playlist != null)
			{
				if (audioService != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isValidIndex(playlist.getCurrentIndex()))
				{
					getListView().setSelection(playlist.getCurrentIndex() - pageOffset);
					handled = true;
					break;
				}
			}

			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			handled = true;
			break;
		}

		if (!handled)
		{
			if (ThemeUtils.handleOptionsItem(this, item))
			{
				handled = true;
			} else
			{
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		// Saves the list scroll position and playback state on every pause, so that updateList can
		// return to them later.
		LifecycleHelper.onPause(this);
		
		super.onPause();

		savePreferences();

		retainingInstance = false;
	}

	/**
	 * For dialog 2, each optional field shows its heading, divider and text only when the value is
	 * non-empty, and hides all three otherwise. For dialog 3, it starts the metadata fetch for
	 * gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleView.setText(trackInfoTitle);
						} else
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView;
					View lineView;
					TextView textView;

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView
							.findViewById(R.id.description_heading);
					lineView = trackInfoView
							.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so that it runs after the dialog has laid
								// out the description; done earlier, the restored trackInfoScrollY
								// could exceed the content height.
								scrollView.post(new Audio71566_ScrollToPositionRunnable(this, scrollView));
							}
						}
					} else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3)
		{
			// Picks one loader per item kind: live streams go to RemoteInfoLoader with the uri,
			// assets to MetadataLoadTask with an AssetFileDescriptor, and other files to
			// FileInfoTask with the uri. Each task is kept in trackInfoTask so it can be
			// cancelled.
			AudioItem audioItem = gettingTrackInfoItem;
			if (audioItem != null)
			{
				boolean isRemote = audioItem.getTrackType().isLiveStream();
				if (isRemote)
				{
					gettingTrackInfoItem = audioItem;
					Audio71566_StreamInfoCallback callback = new Audio71566_StreamInfoCallback(this, audioItem);
					RemoteInfoLoader remoteLoader = new RemoteInfoLoader(callback);
					trackInfoTask = remoteLoader;
					remoteLoader.execute(new String[]
					{ audioItem.getUri() });
				} else
				{
					gettingTrackInfoItem = audioItem;

					Audio71566_TrackInfoCallback callback =
							new Audio71566_TrackInfoCallback(
									this, audioItem);
					boolean isAsset = audioItem.isAsset();
					if (isAsset)
					{
						MetadataLoadTask task = new MetadataLoadTask(callback);
						trackInfoTask = task;
						try
						{
							// The asset path is the playlist folder, a slash and the uri: folder
							// "tracks" and uri "a.mp3" give "tracks/a.mp3", while a null or empty
							// folder leaves "a.mp3".
							String fileName = audioItem.getUri();

							// A recreated screen can restore this dialog before its playlist is loaded again.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/"
										+ fileName;
							}

							AssetFileDescriptor fd = getAssets().openFd(
									fileName);
							task.execute(fd);
						} catch (IOException ex)
						{
							// On a failed open, the fetch state is cleared before the result
							// runnable is posted, so the item is not saved as still being fetched.
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (mainHandler != null)
							{ 
								mainHandler
										.post(new Audio71566_TrackInfoRunnable(this, audioItem));
							}
						}
					} else
					{
						FileInfoTask fileInfoTask = new FileInfoTask(
								callback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]
						{ audioItem.getUri() });
					}
				}
			} else
			{
				// No item to fetch: the error runnable is posted to the main handler.
				if (mainHandler != null)
				{
					mainHandler
							.post(new Audio71566_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(
			Menu menu)
	{
		// Checks the submenu entry that matches the stored shuffle mode, and then the one for the
		// repeat mode, every time the menu is about to show.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null)
		{
			SubMenu sub = mi.getSubMenu();
			if (sub != null)
			{
				PlaylistMode mode = getPlaylistMode();
				mi = sub.findItem(mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null)
		{
			SubMenu sub = mi.getSubMenu();
			if (sub != null)
			{
				RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode)
				{
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}

				mi = sub.findItem(itemId);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart: EXPANDED status starts a new
		// expansion, SAVED status asks for a load with a one-day max age, and any other status
		// does nothing.
		if (playlistExpandable)
		{
			LifecycleHelper.onRestart();

			PlaylistStatus loadedStatus = Audio71566_PlaylistManager.readStatus(this);
			if (loadedStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (loadedStatus == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// The list state is kept until onResume, because the adapter may not hold its rows yet at
		// this point.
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
		// Marks that the screen is being recreated; onPause clears the flag again.
		retainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// The item is saved only while a fetch is pending, so onCreate can tell from the key
		// whether one was running.
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// key is left out and onCreate reads the default 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady",
				refreshProgressVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service at most once per start cycle and registers each of the three receivers
	 * only if it is not registered yet; onStop undoes each step and nulls the receivers so the
	 * next onStart registers them again. updateSeekBar runs last, once any existing connection can
	 * be used.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		LifecycleHelper.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		ThemeUtils.refreshTheme(actionBar, themeIndex);
		
		Intent intent;

		playerType = PodcastPreferences
				.getPlayerType(this);

		if (!serviceBound)
		{
			if (!serviceBindRequested)
			{
				serviceBindRequested = true;

				// The bind intent carries the START action and player type 0, like the play
				// intents sent from onClick.
				intent = new Intent("com.prisanix.abdelhamid.kichk.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra("com.prisanix.abdelhamid.kichk.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.prisanix.abdelhamid.kichk.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.prisanix.abdelhamid.kichk.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.prisanix.abdelhamid.kichk.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.prisanix.abdelhamid.kichk.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.prisanix.abdelhamid.kichk.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio71566_AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.prisanix.abdelhamid.kichk.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio71566_SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio71566_PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, so that no second save overlaps a running one.
		if (playlistExpandable)
		{
			if (!Audio71566_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinding happens only if a bind was requested, and both flags are reset so that onStart
		// binds again.
		if (this.serviceBindRequested)
		{
			this.unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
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

		// Both views are dropped so that they are looked up again later; a null title view also
		// makes updateSeekBar write the service's current title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and,
	 * for ringtones only, hasTelephony. type must be one of the three RingtoneManager types, or
	 * getRingtoneTypeName throws.
	 */
	private void setAsSound(final int trackIndex, final int type)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state ends in a
		// toast naming the sound type.
		String state = Environment.getExternalStorageState();
		if ("mounted".equals(state))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;

				if (playlist.isValidIndex(trackIndex))
				{
					selectedItem = playlist.getItem(trackIndex);
				}

				if (selectedItem != null)
				{
					if (selectedItem.getTrackType().isLiveStream())
					{
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else
					{
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type; its replies come back through setRingtoneReceiver.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.prisanix.abdelhamid.kichk.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						intent.putExtra(
								"com.prisanix.abdelhamid.kichk.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(
					this,
					getString(R.string.
							unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager to load the playlist saved in Audio71566_playlist.json, passing the
	 * caller's max age in milliseconds.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent(
				"com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.action.LOAD", null,
				this, Audio71566_PlaylistManager.class);
		intent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME",
				"Audio71566_playlist.json");
		intent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The first call creates the PlaylistAdapter and later calls only swap its playlist. The
	 * scroll position saved by savePreferences is restored each time. With a pending sync, a
	 * stopped service, or an active service holding another playlist, starts track 0; the flag is
	 * cleared once a playlist and a service are both available.
	 */
	void updateList(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				this.setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio71566));
			} else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			if (pendingPlaylistSync && playlist != null && audioService != null)
			{
				boolean match = playlist.matches(audioService
						.getPlaylist());
				if (audioService.isStopped())
				{
					playTrack(0);
				} else if (audioService.isActive())
				{
					if (!match)
					{
						playTrack(0);
					}
				}
				pendingPlaylistSync = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist. The service's playlist
	 * is reshuffled only when its order differs from the freshly shuffled local one, so the two
	 * orders agree when they already match. The mode is then stored by name and an optional toast
	 * is shown.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMsg)
	{
		Playlist servicePlaylist = null;

		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!servicePlaylist
							.hasSameOrder(playlist))
					{
						servicePlaylist.shuffle();
					}
				} else
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.prisanix.abdelhamid.kichk.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;

			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, updates the icon, and stores the
	 * mode name under REPEAT_MODE for getRepeatMode to read.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.prisanix.abdelhamid.kichk.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	/**
	 * A null or empty message shows nothing.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * With checkPlaying false the play button is always shown; with true, pause replaces play only
	 * while the service holds this playlist.
	 */
	void updatePlayPauseButtons(boolean checkPlaying)
	{
		boolean playing = false;
		if (checkPlaying)
		{
			if (isPlaylistPlaying())
			{
				playing = true;
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the playlist cursor, then reads the item from the list adapter at the same index, so it
	 * needs an adapter in place. The service gets the playlist before the play intent; if it is
	 * not bound yet, that intent also serves to bind it, otherwise the seek bar is refreshed now.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoplay(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.prisanix.abdelhamid.kichk.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the view makes the next updateSeekBar write the new track's title.
				trackTitleView = null;

				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	// Carries the service's current track over to a newly loaded playlist
	// and hands that playlist to the service.
	final void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist. If the service holds a different
		// playlist that does not match the new one, the method returns early and the service keeps
		// its own. Otherwise the service's current track is located in the new playlist and its
		// state copied over; a service with no playlist simply receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				if (!servicePlaylist.sameAs(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service's index is trusted only if it still points at the service's
					// current item; otherwise the item is searched in the new playlist, first as
					// an item and then by uri. For example, if the item is at position 5 of the
					// new list, index becomes 5; if neither search finds it, index stays -1 and
					// the cursor is not moved.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSameItem(
									servicePlaylist.getItem(index),
									audioService.getCurrentItem()))
					{
						index = -1;

						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOfItem(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfFilename(item.getUri());
							}
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.setPlaybackState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * True only with a bound cache service, a non-empty uri and an existing file at the service's
	 * target path for that uri.
	 */
	final boolean isCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getTargetPath(uri)).exists();
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Gives the display name for the three RingtoneManager types and throws
	 * IllegalArgumentException for any other value, so callers must pass one of them.
	 */
	private String getRingtoneTypeName(int type)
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

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * The text is stored even when the view is missing, so that onSaveInstanceState can keep it.
	 */
	final void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Registers an empty playlist with the same id and modes as the manager's current playlist,
	 * then sends EXPAND with the four resource array ids and the JSON file name, asking for a save
	 * afterwards, and shows refresh progress. If the build returns null, a toast is shown and the
	 * list is refreshed with the existing playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio71566_PlaylistManager.class);

		Playlist emptyPlaylist = new PlaylistBuilder(this)
				.setId("Audio71566/playlist_496800_503402_71566")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName())
				.build();
		if (emptyPlaylist != null)
		{
			Audio71566_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

			intent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio71566_track_files);
			intent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio71566_track_titles);
			intent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio71566_track_descriptions);
			intent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio71566_track_types);
			intent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME",
					"Audio71566_playlist.json");

			intent.putExtra(
					"com.prisanix.abdelhamid.kichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);

			showRefreshProgress();
		} else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();

			updateList(getListView());
		}
	}

	/**
	 * Reads the stored name, OFF by default, and converts it with valueOf; the chain through the
	 * playlist, the service and OFF is used only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.prisanix.abdelhamid.kichk.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String enumName = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(enumName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			} else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				} else
				{
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode under PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.prisanix.abdelhamid.kichk.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String enumName = prefs.getString("PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name());
			playlistMode = PlaylistMode.valueOf(enumName);
		}
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.getPlaylistMode();
			} else
			{
				if (audioService != null)
				{
					playlistMode = audioService.getPlaylistMode();
				} else
				{
					playlistMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}

	/**
	 * Saves the first visible row and the top pixel offset of the first child view (0 when the
	 * list has no children), which updateList passes to setSelectionFromTop, together with the
	 * playlist's playback state and current track.
	 */
	private void savePreferences()
	{
		int index = this.getListView().getFirstVisiblePosition();
		View view = this.getListView().getChildAt(0);
		int top;
		if (view == null)
			top = 0;
		else
			top = view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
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
	 * True whenever the service holds a playlist that matches this one, whatever its playback
	 * state; callers that need actual playback also ask the service's isPlaying.
	 */
	final boolean isPlaylistPlaying()
	{
		boolean playing = false;
		if (audioService != null)
		{
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean match = playlist.matches(servicePlaylist);
				if (match)
				{
					playing = true;
				}
			}
		}
		return playing;
	}

	// True when the device has telephony (or its type cannot be read).
	private boolean hasTelephony()
	{
		boolean telephony = false;
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telManager != null)
		{
			int type = telManager.getPhoneType();
			if (type != TelephonyManager.PHONE_TYPE_NONE)
			{
				telephony = true;
			}
		} else
		{
			telephony = true;
		}
		return telephony;

	}

	/**
	 * A prepared service supplies the now-playing text, unless it equals the no_track string, and
	 * the uri of a link item. Without one, the playlist's current item is described by
	 * buildTrackLabel. An empty result falls back to listening_to with the app title.
	 */
	private Intent buildShareIntent()
	{
		String label = "";
		if (audioService != null && audioService.isPrepared())
		{
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0)
			{
				if (!title.equals(getString(R.string.no_track)))
				{
					label = getString(R.string.listening_to, title);
				}
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null)
			{
				if (item.isLink())
				{
					if (label.length() > 0)
					{
						label += " ";
					}

					label += item.getUri();
				}
			}
		} else if (playlist != null)
		{
			if (playlist.getCurrentIndex() != -1)
			{
				label = buildTrackLabel(playlist.getCurrentItem());
			}
		}
		if (label.length() == 0)
		{
			label = getString(R.string.listening_to,
					ThemeUtils.getAppTitle(this, themeIndex));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, label);
		return intent;
	}

	/**
	 * The progress view can only be set on an existing menu item; without one, the request is
	 * stored in refreshProgressVisible for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressVisible = false;
		} else
		{
			refreshProgressVisible = true;
		}
	}

	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		refreshProgressVisible = false;
	}

	/**
	 * Looks the seek bar up on every call, since onStop drops it. The bar is enabled only while
	 * the service holds this playlist; a prepared player sets the maximum, the position and both
	 * time labels, with -1 shown as "0:00". While playing, progressUpdater is scheduled 1000 ms
	 * ahead.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean enable = false;

			if (audioService != null)
			{
				if (isPlaylistPlaying())
				{
					enable = true;
					if (audioService.isPrepared())
					{
						int duration = audioService.getDuration();

						seekBar.setMax(duration);
						if (trackTitleView == null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						int pos = audioService.getPosition();
						if (pos != -1)
						{
							seekBar.setProgress(pos);
							setCurrentTimeText(TimeFormatter.format(pos));
						} else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}

						if (duration != -1)
						{
							setTotalTimeText(TimeFormatter.format(duration));
						} else
						{
							setTotalTimeText("0:00");
						}
						
						boolean playing = audioService.isPlaying();
						if (playing)
						{
							seekBar.postDelayed(progressUpdater, 1000);
						}
					} else
					{
						seekBar.setProgress(0);
					}

					// The listener and the play or pause button state are refreshed on each call,
					// whether or not the player is prepared.
					seekBar.setOnSeekBarChangeListener(new Audio71566_SeekBarListener(this));
					updatePlayPauseButtons(audioService.isPlaying());
				}
			}
			seekBar.setEnabled(enable);
		}
	}

	/**
	 * The playlist is registered with the manager before the SAVE intent starts, so the service
	 * has a playlist to write to Audio71566_playlist.json.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent(
				"com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.action.SAVE", null,
				this, Audio71566_PlaylistManager.class);

		intent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME",
				"Audio71566_playlist.json");

		Audio71566_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
}
