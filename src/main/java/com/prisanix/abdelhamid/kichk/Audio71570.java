/*
 * Shows a playlist built from four resource arrays and drives playback through a bound
 * AudioService, while an IntentService manager loads, expands and saves expandable playlists.
 * onCreate either builds the playlist at once from the arrays or asks the manager to load the
 * saved JSON file; a failed load triggers an expansion. The playlist itself passes through the
 * manager's static slot, not through the intents, and the manager's broadcasts say when to read
 * it. onStart binds the player and registers one receiver for both sources, and onStop saves,
 * unbinds and unregisters. Player broadcasts update the seek bar, title and buttons only while the
 * service holds this screen's playlist; shuffle and repeat live in one shared preferences file.
 */
package com.prisanix.abdelhamid.kichk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Shows one playlist with playback controls, as Audio71566 does: playback runs in AudioService,
 * bound from onStart to onStop, and an expandable playlist is loaded, expanded and saved by the
 * screen's playlist manager, whose results arrive as broadcasts. Audio71569 and Audio71572 are
 * this screen with their own playlist and helpers.
 */
public class Audio71570 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Prefix for every action and extra name built here; the trailing dot lets plain concatenation
     * give dotted names such as PKG + "audio.action.START".
     */
    static final String PKG = "com.prisanix.abdelhamid.kichk.";
    /** The oldest saved playlist loaded, 24 hours. */
    private static final long MAX_AGE = 86400000L;
    /**
     * Static, so all instances share it; the code here only reads its "classic" setting when the
     * action bar is set up.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    /** Handed to the service by the player connection. */
    static boolean firstRun = true;

    /** The screen's name: its asset folder, playlist file and manager actions. */
    final String screen;
    /**
     * The IntentService sent the LOAD, EXPAND and SAVE intents; the status and slot accessors
     * below call Audio71570_PlaylistManager directly, not this class.
     */
    private final Class<? extends IntentService> manager;
    /**
     * Row layout handed to the PlaylistAdapter when the adapter is first made in updateList.
     */
    private final int rowLayout;
    /**
     * Drawable loaded into the background image in onCreate.
     */
    private final int background;
    /** The files, titles, descriptions and types arrays. */
    private final int[] tracks;

    /**
     * -1 means not yet read; onCreate then asks ThemeUtils once, and later onStart calls reuse the
     * value.
     */
    int themeIndex = -1;
    /**
     * The screen's own playlist; null until built or delivered by the manager, and compared with
     * the service's through matches.
     */
    Playlist playlist;
    /**
     * Consumed by updateList, which starts track 0 when the service is stopped or active on
     * another playlist and then clears the flag; it has no effect while playlist or audioService
     * is null.
     */
    boolean pendingListRestore;
    /**
     * Decides whether onStop saves, onRestart reloads or expands, and the refresh item is kept.
     */
    private boolean playlistExpandable;
    /**
     * Saved with the instance state, so the refresh item's presence survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu runs, and null again when it removes the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request waiting for the menu; stored in the instance state under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgressVisible;
    /**
     * The last title given to setTrackTitle; compared with the no_track string to decide whether a
     * title may be blanked.
     */
    String statusText;

    /**
     * Set to null in onDestroy; every handler either tests it or runs behind isPlayingPlaylist,
     * which requires it.
     */
    AudioService audioService;
    /**
     * Cleared together with bindRequested in onStop.
     */
    boolean playerBound;
    /**
     * Makes onStart bind only once per start; onStop unbinds only when it is set, so unbindService
     * never runs without a bind.
     */
    private boolean bindRequested;
    /**
     * Receives the service once bindService connects.
     */
    ServiceConnection playerConnection = new Audio71570_AudioServiceConnection(this);
    /**
     * While null, isCached answers false for every URI.
     */
    AudioCacheService audioCacheService;
    boolean cacheBound;
    /** Never bound, as Audio71566's. */
    ServiceConnection cacheConnection = new Audio71570_CacheServiceConnection(this);

    /**
     * Looked up lazily and, unlike trackTitleView and seekBar, not cleared in onStop.
     */
    TextView currentTimeView;
    /**
     * Null means the next refreshSeekBar takes the title from the service.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop; refreshSeekBar finds it again, and the STATE_CHANGED handler looks it up
     * when needed.
     */
    SeekBar seekBar;
    boolean blinkOn;
    /**
     * Blinks while playback is paused; started and stopped from STATE_CHANGED and after a load.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new Audio71570_BlinkRunnable(this));
    /**
     * Posted one second after refreshSeekBar while the service is playing.
     */
    Runnable seekUpdater = new Audio71570_ProgressUpdater(this);
    /**
     * Attached only when refreshSeekBar enables the bar.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new Audio71570_SeekBarListener(this);
    /**
     * Made on the first non-empty message and reused afterwards.
     */
    private Toast toast;
    /**
     * Bound to the thread that constructs the activity; track info runnables posted on it run
     * after onPrepareDialog returns.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Set in onRestoreInstanceState and applied once in onResume, after the adapter may have been
     * set.
     */
    private Parcelable listState;

    /**
     * Inflated each time dialog 2 is created; its scroll view's offset is read in
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Attached to the progress dialog 3, so cancelling it stops the lookup.
     */
    DialogInterface.OnCancelListener cancelListener = new Audio71570_CancelTaskOnCancelListener(this);
    /**
     * The running lookup; onDestroy cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; saved as a Parcelable so a recreated screen can
     * restart the lookup when dialog 3 is prepared again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * True while dialog 2 shows fetched values; onPrepareDialog fills the dialog only then.
     */
    boolean showingTrackInfo;
    /**
     * Restored with a default of 0, which is also what a screen recreated without dialog 2 showing
     * gets.
     */
    int trackInfoScrollY;
    /**
     * These six values survive recreation through the instance state; in dialog 2 a null or empty
     * one hides its heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** The player's and the playlist manager's broadcasts. */
    private BroadcastReceiver receiver;

    /**
     * Public no-argument constructor for the system to instantiate the activity.
     */
    public Audio71570() {
        // The four array ids become tracks in the order files, titles, descriptions, types, so
        // tracks[0] through tracks[3] index them in that order.
        this("Audio71570", Audio71570_PlaylistManager.class, R.layout.audio_list_row_audio71570,
                R.drawable.audio71570_background_image, R.array.Audio71570_track_files,
                R.array.Audio71570_track_titles, R.array.Audio71570_track_descriptions,
                R.array.Audio71570_track_types);
    }

    /**
     * For subclasses, which pass their own screen name, manager, row layout, background and the
     * four arrays.
     */
    Audio71570(String screen, Class<? extends IntentService> manager, int rowLayout, int background,
            int... tracks) {
        this.screen = screen;
        this.manager = manager;
        this.rowLayout = rowLayout;
        this.background = background;
        // The varargs array is kept as passed; at least four entries are needed, since the code
        // indexes tracks[0] through tracks[3].
        this.tracks = tracks;
    }

    // The playlist manager's statics; each subclass names its own manager.
    PlaylistStatus readStatus() {
        // Static calls on this screen's manager class; a subclass with another manager must
        // override these accessors.
        return Audio71570_PlaylistManager.readStatus(this);
    }

    boolean isExpanding() {
        return Audio71570_PlaylistManager.isExpanding(this);
    }

    boolean isLoadingOrExpanding() {
        return Audio71570_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isSavingOrExpanding() {
        return Audio71570_PlaylistManager.isSavingOrExpanding(this);
    }

    Playlist getManagerPlaylist() {
        // The playlist travels through this static slot: it is set before EXPAND and SAVE are
        // started and read after PLAYLIST_LOADED or PLAYLIST_EXPANDED arrive.
        return Audio71570_PlaylistManager.getCurrentPlaylist();
    }

    void setManagerPlaylist(Playlist playlist) {
        Audio71570_PlaylistManager.setCurrentPlaylist(playlist);
    }

    // The helpers made per use.
    Runnable newScrollRunnable(ScrollView scrollView) {
        // Factory so a subclass can hand its own runnable to onPrepareDialog.
        return new Audio71570_ScrollToPositionRunnable(this, scrollView);
    }

    MetadataListener newStreamInfoCallback(AudioItem item) {
        // Factory for the callback given to RemoteInfoLoader for live streams.
        return new Audio71570_StreamInfoCallback(this, item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // A null stub leaves the screen without controls; the lookups below then find nothing and
        // are skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout's root already has instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            TextView title = (TextView) stub.inflate().findViewById(R.id.track_title);
            if (title != null) {
                title.setTextColor(Color.parseColor("#bebebe"));
            }
        }
        // One listener serves all six controls, and onClick dispatches by id; ids whose views are
        // absent are skipped.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle_box, R.id.indicator_repeat_box}) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
        // Only the first onCreate of this instance reads the theme id.
        if (themeIndex == -1) {
            themeIndex = ThemeUtils.getThemeId(this);
        }
        if (getSupportActionBar() != null) {
            ThemeUtils.setupActionBar(getSupportActionBar(), false, themeHelper.getSetting(this, "classic"));
            ThemeUtils.applyTheme(this, getSupportActionBar(), themeIndex);
        }
        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), background);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // A half-transparent ARGB gray laid over the background image.
            frosting.setBackgroundColor(0x7f333333);
        }
        // These keys must match those written in onSaveInstanceState; absent keys yield null,
        // false or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores both the saved title text and the title view.
                setTrackTitle(statusText);
            }
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // While the manager is loading or expanding, it reports the playlist by broadcast.
        if (!isLoadingOrExpanding()) {
            playlistExpandable = Playlist.isExpandable(this, tracks[3], tracks[0]);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 0 instead of a day when track info was shown or being fetched
                // before recreation; PLAYLIST_NOT_LOADED then leads to expandPlaylist.
                requestPlaylistLoad(showingTrackInfo || gettingTrackInfoItem != null ? 0L : MAX_AGE);
            } else {
                // A fixed playlist is built synchronously from all four arrays and shown at once,
                // with no manager round trip.
                playlist = newPlaylistBuilder().setTracks(this, tracks[0], tracks[1], tracks[2], tracks[3]).build();
                updateList(getListView());
            }
        } else {
            // After recreation the restored flags stand; a fresh start computes them, and both
            // flags take the same value.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, tracks[3], tracks[0]);
            }
            // The spinner is requested now and appears once the menu exists.
            if (isExpanding()) {
                showRefreshProgress();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
    }

    private PlaylistBuilder newPlaylistBuilder() {
        // For "Audio71570" the id is "Audio71570/playlist_71570"; the screen name must have at
        // least five characters or substring throws. The owner is the runtime class, so each
        // subclass records its own name.
        return new PlaylistBuilder(this).setId(screen + "/playlist_" + screen.substring(5))
                .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode()).setOwner(getClass().getName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ThemeUtils.refreshTheme(getSupportActionBar(), themeIndex);
        // Binding is requested once per start; onStop resets the flag.
        if (!bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; player type 0 is sent
            // here and with play intents.
            Intent intent = new Intent(PKG + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(PKG + "extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // One receiver per start, dropped in onStop.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            // Player actions look like PKG + "broadcast.STATE_CHANGED"; both lists contain ERROR,
            // and onBroadcast tells the sources apart by prefix.
            for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                    "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
                filter.addAction(PKG + "broadcast." + action);
            }
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                // The screen name in the action means each screen hears only its own manager, e.g.
                // PKG + "Audio71570.PlaylistManager.broadcast.PLAYLIST_LOADED".
                filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + action);
            }
            // An intent's categories must all appear in the filter, so broadcasts carrying the
            // default category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBroadcast(intent);
                }
            };
            registerReceiver(receiver, filter);
        }
        // Before the service connects, isPlayingPlaylist is false and this only disables the bar.
        refreshSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expanded playlist is expanded again; a saved one is reloaded if at most a day old.
        if (playlistExpandable) {
            // Only expandable playlists are refreshed; an expanded one is expanded again and a
            // saved one reloaded.
            LifecycleHelper.onRestart();
            PlaylistStatus status = readStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart, so the list state waits in a field until onResume applies it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // Applied once, then cleared so later resumes keep the user's position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // Runs after super.onPause, storing the list position and playlist cursor.
        savePreferences();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list view's own state, read back in onRestoreInstanceState.
        outState.putParcelable("listState", getListView().onSaveInstanceState());
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is written only while dialog 2 shows; otherwise onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Keeps a spinner request that had not reached the menu yet.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable && !isSavingOrExpanding()) {
            savePlaylist();
        }
        if (bindRequested) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            bindRequested = playerBound = false;
        }
        if (receiver != null) {
            // Null lets the next onStart register a fresh receiver.
            unregisterReceiver(receiver);
            receiver = null;
        }
        // Looked up again by the next refreshSeekBar and setTrackTitle.
        trackTitleView = null;
        // The time views are kept; only the title view and bar are looked up again.
        seekBar = null;
        // Removes the spinner view and drops any pending request.
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        // Interrupts the lookup if it is running; its result is then not wanted.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // The binding was already released in onStop; this only drops the reference.
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /** Handles the player's broadcasts while it holds this playlist, and the manager's always. */
    void onBroadcast(Intent intent) {
        String action = intent.getAction();
        // The text after the last dot, e.g. "...broadcast.POSITION_CHANGED" gives
        // "POSITION_CHANGED".
        String name = action.substring(action.lastIndexOf('.') + 1);
        // Checked first because both sources send ERROR; manager broadcasts are handled whoever
        // the service is playing.
        if (action.startsWith(PKG + screen + ".PlaylistManager.")) {
            onManagerBroadcast(name, intent);
            return;
        }
        // Player broadcasts are ignored while the service holds another playlist or none.
        if (!isPlayingPlaylist()) {
            return;
        }
        if ("STATE_CHANGED".equals(name)) {
            // The extra must name a PlaybackState constant; valueOf throws otherwise, including
            // for null.
            PlaybackState state = PlaybackState.valueOf(intent.getStringExtra(PKG + "extra.STATE"));
            // The pause button shows for Preparing and Playing, the play button for every other
            // state.
            updatePlayPauseButtons(state == PlaybackState.Preparing || state == PlaybackState.Playing);
            if (state == PlaybackState.Paused) {
                // Paused blinks; any other state stops blinking and makes sure the time is visible
                // again.
                progressIndicator.startBlinking();
            } else {
                progressIndicator.stopBlinking();
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
            }
            // Playing reloads duration and position and schedules the updater; Paused keeps the
            // bar where it is; every other state resets it to 0.
            if (state == PlaybackState.Playing) {
                refreshSeekBar();
            } else if (state != PlaybackState.Paused) {
                // The bar may be null after onStop cleared it.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText("0:00");
                // Preparing shows the service's text; other states blank the title unless it
                // already shows the no_track text.
                if (state == PlaybackState.Preparing) {
                    setTrackTitle(audioService.getNowPlayingText());
                } else if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle("");
                }
            }
            // Rows redraw so their playing marks follow the new state.
            notifyListChanged();
        } else if ("POSITION_CHANGED".equals(name)) {
            // Progress and time are updated only while the bar is known.
            if (seekBar != null) {
                int position = intent.getIntExtra(PKG + "extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
        } else if ("NOW_PLAYING_TEXT_CHANGED".equals(name)) {
            String text = intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track; while stopped, a non-empty text blanks a title that is
            // not already no_track.
            if (text == null || text.length() == 0) {
                text = getString(R.string.no_track);
            } else if (audioService.getState() == PlaybackState.Stopped && statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                text = "";
            }
            setTrackTitle(text);
        } else if ("ERROR".equals(name) && intent.getStringExtra(PKG + "extra.ERROR_MESSAGE") != null) {
            setTrackTitle(intent.getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        }
    }

    private void onManagerBroadcast(String name, Intent intent) {
        boolean loaded = "PLAYLIST_LOADED".equals(name);
        if (loaded || "PLAYLIST_EXPANDED".equals(name)) {
            // The service gets the new playlist when it has none or holds the old one.
            boolean handOver = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));
            RepeatMode repeatMode = getRepeatMode();
            PlaylistMode playlistMode = getPlaylistMode();
            // Read from the manager's static slot; if it is null, nothing changes apart from the
            // spinner.
            Playlist newPlaylist = getManagerPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
                // The saved shuffle and repeat preferences override whatever modes the delivered
                // list carried.
                playlist.setRepeatMode(repeatMode);
                playlist.setPlaylistMode(playlistMode);
                // Runs after playlist points at the new list, carrying the service's current track
                // over to it.
                syncServicePlaylist(playlist);
                updateList(getListView());
                updateShuffleIndicator(getPlaylistMode());
                updateRepeatIndicator(getRepeatMode());
                if (loaded) {
                    // A freshly loaded list is saved again at once.
                    savePlaylist();
                }
                if (handOver) {
                    // Hands the new list over when the service had none or held the old one.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                }
                if (loaded) {
                    refreshSeekBar();
                    // A load while the service is paused on this playlist restarts blinking.
                    if (isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        progressIndicator.startBlinking();
                    }
                }
            }
            // Only an expansion ends the spinner; a load leaves it unchanged.
            if (!loaded) {
                hideRefreshProgress();
            }
        } else if ("PLAYLIST_NOT_LOADED".equals(name)) {
            // No saved playlist usable, so it is built again from the arrays.
            expandPlaylist();
        } else if ("ERROR".equals(name)) {
            String status = intent.getStringExtra(PKG + "PlaylistManager.extra.STATUS");
            // Only an expansion error hides the spinner; other statuses leave it.
            if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                hideRefreshProgress();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service, even when it was playing another
                // one.
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                Intent intent = playerIntent(audioService.getPlayAction());
                // The track to play is the local cursor, or 0 without a playlist.
                intent.putExtra(PKG + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(PKG + "extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(playerIntent(audioService.getPauseAction()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // With the service on this playlist the service moves; otherwise only the local cursor
            // moves and rows redraw.
            if (isPlayingPlaylist()) {
                startService(playerIntent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(AdvanceType.MANUAL);
                }
                notifyListChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Toggles between sequential and shuffle; the toast confirms the new mode.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the default branch covers
            // OFF.
            switch (getRepeatMode()) {
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            default:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            }
        }
    }

    private Intent playerIntent(String action) {
        // Requires audioService; each caller checks it directly or through isPlayingPlaylist
        // first.
        return new Intent(action, null, this, audioService.getClass());
    }

    private void notifyListChanged() {
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Plays the tapped row before the default handling runs.
        playTrack(position);
        super.onListItemClick(l, v, position, id);
    }

    /** The item id is the list position; the group picks the action. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The row position becomes each item's id, read back in onContextItemSelected.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Group 6, track info, is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden when the device reports no phone.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            // Groups 2, 3 and 4 are always offered for a valid position.
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int index = item.getItemId();
        int group = item.getGroupId();
        // Group 5, groups outside 1 to 6 and id -1 go to the default handling.
        if (index == -1 || group < 1 || group > 6 || group == 5) {
            return super.onContextItemSelected(item);
        }
        if (group <= 3) {
            // Groups 1 to 3 map to ringtone, notification and alarm; setAsSound checks the item
            // itself.
            setAsSound(index, group == 1 ? RingtoneManager.TYPE_RINGTONE
                    : group == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM);
        } else if (playlist == null) {
            // Without a playlist or item only sharing shows an error; group 6 does nothing then.
            if (group == 4) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (playlist.getItem(index) == null) {
            if (group == 4) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else if (group == 4) {
            // Group 4 shares the row's label as plain text.
            startActivity(shareIntent(buildTrackLabel(playlist.getItem(index))));
        } else {
            // The lookup starts in onPrepareDialog.
            gettingTrackInfoItem = playlist.getItem(index);
            // Group 6 stores the item first, because onPrepareDialog reads it to start the lookup.
            showDialog(3);
        }
        return true;
    }

    /** Dialog 0 is About, 2 the track info and 3 the progress shown while it is fetched. */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and then reused, so onPrepareDialog fills them on each
        // show.
        if (id == 0) {
            return AboutDialogHelper.createAboutDialog(this);
        } else if (id == 2) {
            // trackInfoView refers to the most recently created dialog 2.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new Audio71570_DismissOnClickListener(this))
                    .setOnCancelListener(new Audio71570_DismissOnCancelListener(this)).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running lookup.
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only when values were fetched and the view exists.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
            // Each field shows only when it has text.
            showTrackInfoField(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
            showTrackInfoField(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
            showTrackInfoField(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
            showTrackInfoField(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
            // The scroll offset is restored only when a description is shown.
            if (showTrackInfoField(trackInfoDescription, R.id.description_heading, R.id.description_line,
                    R.id.description_text)) {
                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // Posted so the scroll runs once the dialog has laid out its text.
                scrollView.post(newScrollRunnable(scrollView));
            }
        } else if (id == 3) {
            // The loader depends on the item: live streams use RemoteInfoLoader, assets
            // MetadataLoadTask and all others FileInfoTask; each reports through its callback.
            AudioItem item = gettingTrackInfoItem;
            if (item == null) {
                // No item to look up, so an error runnable is posted instead.
                mainHandler.post(new Audio71570_TrackInfoErrorRunnable(this));
            } else if (item.getTrackType().isLiveStream()) {
                RemoteInfoLoader loader = new RemoteInfoLoader(newStreamInfoCallback(item));
                trackInfoTask = loader;
                loader.execute(item.getUri());
            } else if (item.isAsset()) {
                MetadataLoadTask task = new MetadataLoadTask(new Audio71570_TrackInfoCallback(this, item));
                trackInfoTask = task;
                try {
                    // A recreated screen can restore this dialog before its playlist is loaded again.
                    String folder = playlist != null ? playlist.getFolder() : null;
                    // With folder "audio" and URI "a.mp3" the asset path is "audio/a.mp3"; an
                    // empty or absent folder uses the URI alone.
                    task.execute(getAssets().openFd(folder != null && folder.length() > 0
                            ? folder + "/" + item.getUri() : item.getUri()));
                } catch (IOException ex) {
                    // When the asset cannot be opened, the lookup state is cleared and a runnable
                    // for the item is posted.
                    trackInfoTask = null;
                    gettingTrackInfoItem = null;
                    mainHandler.post(new Audio71570_TrackInfoRunnable(this, item));
                }
            } else {
                FileInfoTask task = new FileInfoTask(new Audio71570_TrackInfoCallback(this, item));
                trackInfoTask = task;
                task.execute(item.getUri());
            }
        }
    }

    /** Shows a field's heading, line and text only when it has a value; true when shown. */
    private boolean showTrackInfoField(String value, int heading, int line, int text) {
        // An empty string counts as absent, the same as null.
        boolean shown = value != null && value.length() > 0;
        trackInfoView.findViewById(heading).setVisibility(shown ? View.VISIBLE : View.GONE);
        trackInfoView.findViewById(line).setVisibility(shown ? View.VISIBLE : View.GONE);
        TextView textView = (TextView) trackInfoView.findViewById(text);
        textView.setVisibility(shown ? View.VISIBLE : View.GONE);
        // The text is set even when hidden, so a stale value never remains.
        textView.setText(value);
        return shown;
    }

    /** The share provider's text is the track's when the menu is made. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // The share action provider gets its intent from buildShareIntent now; later track changes
        // do not update it here.
        ShareActionProvider shareProvider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        if (shareProvider != null) {
            shareProvider.setShareHistoryFileName("share_history.xml");
            shareProvider.setShareIntent(buildShareIntent());
        }
        // The default menu is appended after the screen's own.
        getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
        // The refresh item stays for expandable playlists only.
        if (needRefreshAction) {
            // Keeps the refresh item so the spinner can be placed on it, and shows a request made
            // before the menu existed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            // Non-expandable playlists have nothing to refresh.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item matching the saved mode each time the menu opens.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null && shuffle.getSubMenu() != null) {
            MenuItem mi = shuffle.getSubMenu().findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (mi != null) {
                mi.setChecked(true);
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null && repeat.getSubMenu() != null) {
            RepeatMode mode = getRepeatMode();
            // ONE_TRACK maps to single, ALL_TRACKS to all, and any other mode to off.
            MenuItem mi = repeat.getSubMenu().findItem(mode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                    : mode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
            if (mi != null) {
                mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Stop is sent only when the service is bound.
        if (id == R.id.stop) {
            if (audioService != null) {
                startService(playerIntent(audioService.getStopAction()));
            }
        } else if (id == R.id.refresh) {
            // The list position is saved before the expansion replaces the playlist.
            savePreferences();
            expandPlaylist();
        } else if (id == R.id.share) {
            startActivity(buildShareIntent());
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            // Without a playlist the repeat items change nothing here and go on to the default
            // handling.
            if (playlist == null) {
                return ThemeUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
            }
            setRepeatMode(id == R.id.repeat_mode_off ? RepeatMode.OFF
                    : id == R.id.repeat_mode_single ? RepeatMode.ONE_TRACK : RepeatMode.ALL_TRACKS, null);
        } else if (id == R.id.goto_current_track) {
            // Jumps to the current row only while the service holds this playlist and its index is
            // valid.
            if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                getListView().setSelection(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else {
            // The shuffle items also go on to ThemeUtils and super.
            if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
                // Shuffle is set here and the item still goes on to ThemeUtils and super.
                setPlaylistMode(id == R.id.shuffle_mode_on ? PlaylistMode.SHUFFLE : PlaylistMode.SEQUENTIAL, null);
            }
            return ThemeUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Asks the manager for the saved playlist; PLAYLIST_NOT_LOADED leads to expandPlaylist. */
    private void requestPlaylistLoad(long maxAge) {
        // The saved file is named after the screen, e.g. "Audio71570_playlist.json", and is shared
        // with SAVE and EXPAND.
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action.LOAD", null, this, manager);
        intent.putExtra(PKG + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        // Age limit in milliseconds, sent as a long extra.
        intent.putExtra(PKG + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Hands the manager an empty playlist to expand from the track arrays and save. */
    final void expandPlaylist() {
        // The builder's settings give the empty list its id, modes and owner before the manager
        // fills it.
        Playlist empty = newPlaylistBuilder().build();
        if (empty == null) {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
            return;
        }
        // Set before the intent is started, so the manager finds the list in its slot.
        setManagerPlaylist(empty);
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action.EXPAND", null,
                getApplicationContext(), manager);
        intent.putExtra(PKG + "PlaylistManager.extra.FILES_RES_ID", tracks[0]);
        intent.putExtra(PKG + "PlaylistManager.extra.TITLES_RES_ID", tracks[1]);
        intent.putExtra(PKG + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", tracks[2]);
        intent.putExtra(PKG + "PlaylistManager.extra.TRACK_TYPES_RES_ID", tracks[3]);
        intent.putExtra(PKG + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        // Expansion is followed by a save, so the next load can use the file.
        intent.putExtra(PKG + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshProgress();
    }

    final void savePlaylist() {
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action.SAVE", null, this, manager);
        intent.putExtra(PKG + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        // The slot is filled before the service starts, so the manager saves this screen's current
        // list.
        setManagerPlaylist(playlist);
        startService(intent);
    }

    void updateList(ListView listView) {
        // The adapter is made once; later calls swap the playlist into it.
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, rowLayout));
        } else {
            ((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Restores the first visible row and its pixel offset written by savePreferences,
        // defaulting to the top.
        listView.setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
        if (pendingListRestore && playlist != null && audioService != null) {
            // Starts the first track when the service is stopped, or active on another playlist.
            if (audioService.isStopped() || (audioService.isActive() && !playlist.matches(audioService.getPlaylist()))) {
                playTrack(0);
            }
            pendingListRestore = false;
        }
    }

    /** Stores the first visible row, its offset and the playlist cursor. */
    private void savePreferences() {
        // The first child's top is negative when that row is partly scrolled off.
        View first = getListView().getChildAt(0);
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putInt("listIndex", getListView().getFirstVisiblePosition());
        editor.putInt("listTop", first == null ? 0 : first.getTop());
        if (playlist != null) {
            editor.putString("playerState", playlist.getPlaybackState().name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously before onPause returns.
        editor.commit();
    }

    /** Moves the cursor; plays the track through a bound service. */
    private void playTrack(int index) {
        if (playlist != null) {
            // The cursor moves even when nothing can be played.
            playlist.setCurrentIndex(index);
        }
        // Playing needs the adapter set, a row at that index and a bound service.
        if (getListAdapter().getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            // Autoplay is turned off before the play intent is sent.
            audioService.setAutoplay(false);
            Intent intent = playerIntent(audioService.getPlayAction());
            intent.putExtra(PKG + "extra.TRACK_INDEX", index);
            startService(intent);
            // The next refreshSeekBar takes the title from the service.
            trackTitleView = null;
            refreshSeekBar();
        }
    }

    /** Carries the service's current track over to a new playlist and hands it to the service. */
    final void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Runs only when the service already holds a playlist.
            Playlist.checkConsistency();
            if (!servicePlaylist.sameAs(playlist)) {
                // A service list unrelated to the new one keeps its own; nothing is handed over
                // then.
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                AudioItem current = audioService.getCurrentItem();
                // If the service's index is -1 or no longer points at its current item, the item
                // is looked up in the new list, first as an item and then by filename.
                if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), current)) {
                    index = current == null ? -1 : newPlaylist.indexOfItem(current);
                    if (index == -1 && current != null) {
                        index = newPlaylist.indexOfFilename(current.getUri());
                    }
                }
                // An index not found, such as -1, leaves the new list's cursor unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied whenever it holds a playlist.
            newPlaylist.setPlaybackState(audioService.getState());
        }
        audioService.setPlaylist(newPlaylist);
        audioService.syncPlaylist();
    }

    /** True when the service holds this playlist, playing or not. */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** The bar is enabled only while the service holds this playlist. */
    final void refreshSeekBar() {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean enable = isPlayingPlaylist();
        if (enable) {
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                // The bar's range is the track duration, so progress values are positions in the
                // same unit.
                seekBar.setMax(duration);
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means unknown and shows as 0 and "0:00".
                seekBar.setProgress(position != -1 ? position : 0);
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // The updater is scheduled only while playing; paused or preparing tracks do
                    // not tick.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The drag listener is attached only while the service holds this playlist.
            seekBar.setOnSeekBarChangeListener(seekListener);
            updatePlayPauseButtons(audioService.isPlaying());
        }
        // A bar for another playlist is disabled but keeps its last values.
        seekBar.setEnabled(enable);
    }

    /** Exactly one of play and pause shows; pause only while this playlist plays. */
    void updatePlayPauseButtons(boolean checkPlaying) {
        // Even a playing service shows play when it holds another playlist.
        boolean playing = checkPlaying && isPlayingPlaylist();
        View play = findViewById(R.id.play);
        View pause = findViewById(R.id.pause);
        if (play != null) {
            play.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pause != null) {
            pause.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            // Looked up once and kept; a missing view makes this a no-op.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            // Looked up once and kept, like the current time view.
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /** Kept in statusText even without a view, for the instance state. */
    final void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** False for a null or empty URI, or when the cache service is not bound. */
    final boolean isCached(String uri) {
        // True only when the cache service's target file for the URI exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getTargetPath(uri)).exists();
    }

    void updateShuffleIndicator(PlaylistMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setImageResource(mode == PlaylistMode.SHUFFLE ? R.drawable.ic_indicator_shuffle_on
                    : R.drawable.ic_indicator_shuffle_off);
        }
    }

    void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setImageResource(mode == RepeatMode.ALL_TRACKS ? R.drawable.ic_indicator_repeat_all
                    : mode == RepeatMode.ONE_TRACK ? R.drawable.ic_indicator_repeat_one
                    : R.drawable.ic_indicator_repeat_off);
        }
    }

    /** Shuffles the local playlist, and the service's unless it has the same order. */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // Only a switch to SHUFFLE reorders; returning to SEQUENTIAL just changes the
                // mode.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                // Skipped when the service's list already has the same order as the local one.
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored in the shared mode file, so every screen reading it sees the change.
        modePreferences().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        showToast(toastMessage);
    }

    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // The service's repeat mode is set even while it holds another playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        modePreferences().edit().putString("REPEAT_MODE", mode.name()).commit();
        showToast(toastMessage);
    }

    private SharedPreferences modePreferences() {
        // One file for the shuffle and repeat preferences, read and written by getRepeatMode,
        // getPlaylistMode and the setters.
        return getSharedPreferences(PKG + "AudioActivity", MODE_PRIVATE);
    }

    final RepeatMode getRepeatMode() {
        // Defaults to OFF; a stored name that is not a RepeatMode constant makes valueOf throw.
        return RepeatMode.valueOf(modePreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    final PlaylistMode getPlaylistMode() {
        // Defaults to SEQUENTIAL, read on each call rather than cached.
        return PlaylistMode.valueOf(modePreferences().getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    /** One toast is reused, so quick toggles replace its message. */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text and then given each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream and, for a
     * ringtone, telephony.
     */
    private void setAsSound(int index, int type) {
        // Looked up before the checks so each branch can use it; an invalid index gives null.
        AudioItem item = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.getTrackType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(PKG + "SetRingtoneService.AUDIO_ITEM", item);
            // The service gets the item, the playlist's folder and the ringtone type.
            intent.putExtra(PKG + "SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra(PKG + "SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    private String getRingtoneTypeName(int type) {
        // TYPE_RINGTONE and TYPE_NOTIFICATION have their own names; any other type is named as an
        // alarm sound.
        return getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
    }

    /** True when the device has telephony, or its type cannot be read. */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // An unavailable TelephonyManager counts as having telephony.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "Listening to" the title with its album, artist and year in brackets, or its URI when it has
     * no title; link items add their URI.
     */
    private String buildTrackLabel(AudioItem item) {
        // For title "Song", album "A", artist "B" and no year the label is "Song (A, B)"; empty
        // details are skipped.
        String label = item.getTitle();
        if (label == null || label.length() == 0) {
            // Without a title the URI stands alone, or an empty label when the URI is null too.
            label = item.getUri() != null ? item.getUri() : "";
        } else {
            StringBuilder details = new StringBuilder();
            for (String detail : new String[] {item.getAlbum(), item.getArtist(), item.getYear()}) {
                if (detail != null && detail.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(detail);
                }
            }
            if (details.length() > 0) {
                label += " (" + details + ")";
            }
            if (item.isLink()) {
                // Link items add their URI after the label, with a space only when the label is
                // not empty.
                label += (label.length() > 0 ? " " : "") + item.getUri();
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * The service's now-playing text when it is prepared (not the no_track text), else the local
     * current track, else the app name.
     */
    private Intent buildShareIntent() {
        String label = "";
        // A prepared service wins even when it plays another playlist.
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                label = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            // A link's URI is appended even when the title was empty or no_track.
            if (item != null && item.isLink()) {
                label += (label.length() > 0 ? " " : "") + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Without a prepared service the local cursor's track is used, when one is set.
            label = buildTrackLabel(playlist.getCurrentItem());
        }
        // Empty labels fall back to "listening to" the app title for the current theme.
        return shareIntent(label.length() > 0 ? label
                : getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeIndex)));
    }

    private Intent shareIntent(String text) {
        // A plain-text ACTION_SEND intent with the label as its text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /** Before the menu exists, the spinner waits for onCreateOptionsMenu. */
    private void showRefreshProgress() {
        // With a menu the spinner shows at once and the request is cleared; without one it is kept
        // for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressVisible = false;
        } else {
            refreshProgressVisible = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Also clears any request still waiting for the menu.
            refreshMenuItem.setActionView(null);
        }
        refreshProgressVisible = false;
    }
}
