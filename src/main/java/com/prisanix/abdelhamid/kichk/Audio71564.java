/*
 * Drives a track-list screen: it shows a playlist in a list view with play, pause, previous, next,
 * shuffle and repeat controls, and sends playback commands to AudioService as intents whose
 * actions come from the bound service itself. onCreate either builds the playlist directly from
 * resource arrays or, when Playlist.isExpandable says so, asks Audio71564_PlaylistManager to load
 * it from PLAYLIST_FILENAME, and then listens for that manager's broadcasts. Playlists reach the
 * manager through its static setCurrentPlaylist just before a service intent is started. onStart
 * binds AudioService and registers three broadcast receivers; onStop unbinds, unregisters, saves
 * an expandable playlist and drops cached views, so those two callbacks must stay paired. Several
 * fields and methods are package-private, and this activity is passed to each Audio71564_ helper
 * object it constructs.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
 * List activity from ActionBarSherlock that is also the click listener for every transport and
 * mode control in the inflated music_controls layout; onClick tells them apart by view id.
 */
public class Audio71564 extends SherlockListActivity implements View.OnClickListener {

    //region Constants & Fields

    private static boolean firstLaunch = true;
    /**
     * Static, so a single ThemeHelper serves every instance; onCreate reads its "classic" setting
     * when setting up the action bar.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * Registered in onStart for the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and
     * ERROR broadcasts, and unregistered and nulled in onStop.
     */
    private Audio71564_PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and nulled in onStop if it is still set.
     */
    private Audio71564_CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and then reused: onPrepareDialog fills
     * its rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, written in onSaveInstanceState only while that
     * dialog is showing and read back in onCreate with a default of 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings travel through the saved-instance bundle; in onPrepareDialog a null or
     * empty value hides that row's heading, line and text, except the title, which falls back to
     * track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. The track info context action sets it before
     * showDialog, onPrepareDialog starts the lookup from it, it is saved in the bundle so a
     * recreated screen can restart the lookup, and onDestroy clears it.
     */
    AudioItem pendingInfoItem;
    /**
     * The lookup currently running for pendingInfoItem, kept so onDestroy can cancel it; it is
     * reset to null when opening an asset fails.
     */
    TrackInfoTask infoTask;
    /**
     * Whether the track arrays describe a playlist that needs loading or expanding through the
     * playlist manager; it decides whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Only when this is true does restoreListPosition start track 0 on the service; onCreate
     * clears it and restoreListPosition clears it again after acting.
     */
    boolean pendingPlaylistSync;
    /**
     * Set in onRetainNonConfigurationInstance, which runs during a configuration change, and
     * cleared in every onPause.
     */
    private boolean retainingConfig;
    /**
     * List view state from the saved bundle, held from onRestoreInstanceState until onResume
     * applies it once and clears it.
     */
    private Parcelable listState;
    /**
     * The refresh action bar item, non-null only after onCreateOptionsMenu ran with
     * needRefreshAction set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can show it later; it also survives recreation through the bundle.
     */
    private boolean refreshInProgress;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Restored from the bundle and checked by onPrepareDialog before it fills the track info rows.
     */
    boolean showingTrackInfo;
    /**
     * Offset between list positions and playlist indexes: it is added to adapter positions before
     * items are looked up or played, and subtracted when scrolling to the current track.
     */
    private int listOffset;

    /**
     * The playlist this screen shows. It is either built in onCreate or expandPlaylist, or
     * assigned by code outside this class; most methods here check it for null first.
     */
    Playlist playlist;
    CacheStore playlistLoader;
    /**
     * Looked up lazily by the helpers, always refetched by refreshSeekBar, and nulled in onStop so
     * a new layout is never served a stale view.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    /**
     * Looked up lazily and cached; updatePlayPauseButtons always shows exactly one of the two.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Last text given to setTrackTitle, saved in the bundle so onCreate can put the title back
     * after recreation.
     */
    String statusText;

    /**
     * Bound audio service; the code here checks it for null before using it, and onDestroy clears
     * it.
     */
    AudioService audioService;
    private Audio71564_AudioServiceReceiver audioServiceReceiver;
    /**
     * The audio cache service. When it is null, the download and delete context actions fall back
     * to explicit intents to AudioCacheService; cancel and progress reset need it bound.
     */
    boolean cacheBound;
    AudioCacheService audioCacheService;
    /**
     * Registered in onStart for RINGTONE_SET and ERROR broadcasts from SetRingtoneService, and
     * removed in onStop.
     */
    private Audio71564_SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means unset. onCreate replaces it once from ThemeUtils.getThemeId, and the value is then
     * passed to ThemeUtils for the action bar and the fallback share title.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the toast already shown instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * serviceConnected tracks a live connection; serviceBindRequested prevents a second
     * bindService call and tells onStop that unbindService must be called.
     */
    boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * These permission flags are all true here; each one gates both adding its context menu entry
     * and carrying out the matching action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    /**
     * Blink phase flag; it is package-private and is not read in this class.
     */
    boolean blinkOn = false;
    /**
     * Created when the activity is instantiated, so its posts run on the main thread;
     * onPrepareDialog posts the error runnables of the info lookup through it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Both connections receive this activity; audioConnection is the one bound in onStart and
     * playTrack and unbound in onStop.
     */
    private ServiceConnection audioConnection = new Audio71564_AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new Audio71564_CacheServiceConnection(this);
    /**
     * The blink runnable drives the elapsed-time blinking turned on and off by startTimeBlink and
     * stopTimeBlink.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new Audio71564_BlinkRunnable(this));
    /**
     * Posted on the seek bar one second after refreshSeekBar while the service is playing.
     */
    Runnable progressRunnable = new Audio71564_ProgressUpdater(this);

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog refreshes
     * the two track info ones.
     */
    static final int
            DIALOG_ABOUT = 0,
            DIALOG_TRACK_INFO = 2,
            DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * APP_PREFS holds the shuffle and repeat choices, shared by name across activities; list
     * position goes to getPreferences instead.
     */
    private static final String
            APP_PREFS = "com.prisanix.abdelhamid.kichk.AudioActivity",
            REPEAT_MODE_PREF = "REPEAT_MODE",
            PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * PLAYLIST_URI is the id given to every playlist built here; PLAYLIST_FILENAME is the file the
     * playlist manager loads and saves.
     */
    private static final String
            PLAYLIST_FILENAME = "Audio71564_playlist.json",
            PLAYLIST_URI = "Audio71564/playlist_496800_503402_71564",
            SHARE_HISTORY_FILE = "share_history.xml";

    /**
     * Keys for the saved bundle and for the activity preferences written by saveListPosition.
     */
    private static final String
            LIST_STATE = "listState",
            LIST_SCROLL_POSITION = "listIndex",
            LIST_SCROLL_OFFSET = "listTop",
            PLAYER_STATE = "playerState",
            CURRENT_TRACK_ID = "currentTrack";

    /**
     * Context menu group ids. The group picks the action, and the item id carries the list
     * position, which onContextItemSelected turns back into a playlist index.
     */
    private static final int
            MENU_CONTEXT_RINGTONE = 1,
            MENU_CONTEXT_NOTIFICATION = 2,
            MENU_CONTEXT_ALARM = 3,
            MENU_CONTEXT_SHARE = 4,
            MENU_CONTEXT_TRACK_INFO = 6,
            MENU_CONTEXT_CACHE_AND_PLAY = 11,
            MENU_CONTEXT_DOWNLOAD = 12,
            MENU_CONTEXT_CANCEL_DOWNLOAD = 13,
            MENU_CONTEXT_PLAY = 14,
            MENU_CONTEXT_PLAY_CACHED = 15,
            MENU_CONTEXT_PAUSE = 16,
            MENU_CONTEXT_STOP = 17,
            MENU_CONTEXT_RESTART = 18,
            MENU_CONTEXT_DELETE_FROM_CACHE = 19;

    // One day, in milliseconds
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    //endregion

    //region Utilities
    private void setRingtoneForTrack(int selectedTrack, int ringtoneType) {
        // Each check reports its own failure with a toast: no mounted external storage, no
        // playlist, an invalid index, a live stream, or a phone ringtone on a device with no phone
        // type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(selectedTrack) ? playlist.getItem(selectedTrack) : null;
                if (item != null) {
                    // A live stream has no file to copy, so it can never become a ringtone,
                    // notification or alarm sound.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work runs in SetRingtoneService; the item, the playlist folder and
                        // the RingtoneManager type go as extras, and the result returns through
                        // the RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.prisanix.abdelhamid.kichk.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.prisanix.abdelhamid.kichk.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with maxAge as its age limit in
     * milliseconds. onCreate passes 0 when a track info dialog is being restored and
     * PLAYLIST_MAX_AGE (86,400,000 ms) otherwise.
     */
    private void schedulePlaylistLoad(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.prisanix.abdelhamid.kichk.Audio71564.PlaylistManager.action.LOAD", null, this, Audio71564_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Called once a playlist is ready. It installs a PlaylistAdapter or points the existing one at
     * the current playlist, scrolls back to the position saved by saveListPosition, and then, if
     * pendingPlaylistSync asks for it, starts playback.
     */
    void restoreListPosition(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio71564));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            // Restore current list position
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            // Missing keys default to 0, so a first launch shows the top of the list.
            if (savedState != null) {
                int index = savedState.getInt(LIST_SCROLL_POSITION, 0);
                int top = savedState.getInt(LIST_SCROLL_OFFSET, 0);
                getListView().setSelectionFromTop(index,top);
            }

            // Restore playing state
            if (pendingPlaylistSync && playlist != null && audioService != null) {
                // The service is restarted from track 0 when it is stopped, or when it is paused
                // on another playlist; a paused service already on this playlist, or a playing
                // one, is left alone.
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) playTrack(0);
                else if (audioService.isPaused() && !isCurrentList) playTrack(0);
                pendingPlaylistSync = false;
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    void syncServicePlaylist(Playlist loadedPlaylist) {
        // A service playlist that matches neither the current nor the loaded playlist makes the
        // method return without touching the service; a null service playlist skips straight to
        // the hand-over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds a playlist matching the current one, the loaded
                // list's current index is left as it is and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // Test if audio service currently playing item from loaded playlist
                    int selection = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when the item at that index is the
                    // service's current item; otherwise the item is searched for in the loaded
                    // list, first as an item and then by URI. For example, index 3 pointing at a
                    // different item while the current item sits at 5 in the loaded list gives a
                    // selection of 5.
                    if (selection == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(selection), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            selection = loadedPlaylist.indexOf(serviceItem);
                            if (selection == -1) {
                                selection = loadedPlaylist.indexOf(serviceItem.getUri());
                            }
                        } else {
                            selection = -1;
                        }
                    }
                    // An unresolved selection of -1, or any index outside the loaded list, leaves
                    // its current index unchanged.
                    if (loadedPlaylist.isValidIndex(selection)) {
                        loadedPlaylist.setCurrentIndex(selection);
                    }
                }
                // The loaded list takes over the service's playback state, so the screen reflects
                // whether the service is playing, paused or stopped.
                loadedPlaylist.setPlaybackState(audioService.getState());
            }
            // syncPlaylist follows setPlaylist, the same order used by playTrack and onClick.
            audioService.setPlaylist(loadedPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Any mode other than SHUFFLE shows the "off" drawable; a layout without the indicator is
     * skipped quietly.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        Drawable imageResource;
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    imageResource = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
                    shuffleIndicator.setImageDrawable(imageResource);
                    break;
                case SEQUENTIAL:
                    imageResource = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
                    shuffleIndicator.setImageDrawable(imageResource);
                    break;
                default:
                    imageResource = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
                    shuffleIndicator.setImageDrawable(imageResource);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist, updates the
     * indicator, stores the choice in APP_PREFS and shows the message when it is non-empty; the
     * menu passes null to stay silent.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            // The service playlist is reshuffled only when it has no activity playlist to compare
            // with, or when hasSameOrder reports a different order from the freshly shuffled one.
            if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getPlaylistMode sees the new value as soon as this
        // returns.
        SharedPreferences sharedPrefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_PREF, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Maps ONE_TRACK, ALL_TRACKS and OFF to their drawables; any other value shows the "off"
     * drawable.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        Drawable imageResource;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageResource = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
                    repeatIndicator.setImageDrawable(imageResource);
                    break;
                case ALL_TRACKS:
                    imageResource = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
                    repeatIndicator.setImageDrawable(imageResource);
                    break;
                case OFF:
                    imageResource = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
                    repeatIndicator.setImageDrawable(imageResource);
                    break;
                default:
                    imageResource = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
                    repeatIndicator.setImageDrawable(imageResource);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the playlist, each only if it exists, then updates the
     * indicator and persists the mode name in APP_PREFS for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.setRepeatMode(mode);
        updateRepeatIndicator(mode);
        SharedPreferences sharedPrefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREF, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Both indicators are redrawn from the values getPlaylistMode and getRepeatMode return.
     */
    void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Null or empty messages are dropped; the Toast is created lazily with empty text the first
     * time.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this,"", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The pause button appears only when the service is playing this screen's playlist. For
     * example, isPlaying true while the service holds another playlist still shows play and hides
     * pause.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean isVisible = isPlaying && isPlayingThisPlaylist();
        if (playButton==null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton!=null) {
            if (isVisible) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton==null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton!=null) {
            if (isVisible) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts playback of a playlist index. The current index is set first, the playlist is handed
     * to the service, then a play intent carries TRACK_INDEX; a missing service or list item makes
     * the call do nothing beyond setting the index.
     */
    void playTrack(int position) {

        if (playlist!=null) playlist.setCurrentIndex(position);
        // The adapter is asked for the item, so position must be valid for the adapter as well as
        // for the playlist.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService!=null) {

                // Tell audioService to start playback at the given position
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                // Autoplay is switched off because the explicit play intent below chooses the
                // track.
                audioService.setAutoplay(false);

                // Pass the desired track index to the service
                Intent utilityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The intent targets the service's own class and play action, so it reaches the
                // same service that is bound.
                utilityIntent.putExtra("com.prisanix.abdelhamid.kichk.extra.TRACK_INDEX", position);
                startService(utilityIntent);

                // Dropping the cached title view makes refreshSeekBar fetch the view again and put
                // the service's now-playing text in it.
                trackTitleView = null;

                // Without a live connection, the same intent is used to bind; with one, the seek
                // bar is refreshed right away.
                if (!serviceConnected) {
                    serviceBindRequested = true;
                    bindService(utilityIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshSeekBar();
                }
        }
    }

    // Whether the given track has been cached locally
    boolean isCached(String uri) {
        // True only with a bound cache service, a non-empty URI and a file already at the
        // service's target path for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getTargetPath(uri)).exists();
    }

    //endregion

    //region Getters & Setters

    private void setTotalTimeText(String text) {
        // The view is cached after the first lookup; a layout without time_total is ignored.
        if (timeTotalView==null) timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView!=null) timeTotalView.setText(text);
    }

    /**
     * Gives the user-facing name for a RingtoneManager type, used in the storage and live stream
     * error toasts; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Lazily finds and caches the elapsed-time view; stopTimeBlink depends on this cache having
     * been filled.
     */
    void setCurrentTimeText(String text) {
        if (timeCurrentView==null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView!=null) timeCurrentView.setText(text);
    }

    /**
     * statusText is stored even when the view is missing, so the title can still be saved and
     * restored.
     */
    final void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView==null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView!=null) trackTitleView.setText(text);
    }

    /**
     * Rebuilds the playlist through the playlist manager: an empty builder result carrying the
     * saved modes becomes the manager's current playlist, and the EXPAND intent names the resource
     * arrays to fill it from and asks for a save afterwards.
     */
    final void expandPlaylist() {

        // Start the playlist manager to expand the playlist
        Intent playlistIntent = new Intent("com.prisanix.abdelhamid.kichk.Audio71564.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71564_PlaylistManager.class);

        // Unlike the non-expandable branch of onCreate, no tracks are set here; the manager fills
        // them from the array ids passed below.
        Playlist playlist = new PlaylistBuilder(this)
                .setId(PLAYLIST_URI)
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getClass().getName())
                .build();

        if (playlist != null) {

            // The playlist goes through the manager's static setter, not through the intent, so
            // this must happen before startService.
            Audio71564_PlaylistManager.setCurrentPlaylist(playlist);
            playlistIntent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71564_track_files);
            playlistIntent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71564_track_titles);
            playlistIntent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71564_track_descriptions);
            playlistIntent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71564_track_types);
            playlistIntent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            playlistIntent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            // The refresh spinner stays until hideRefreshProgress; onStop hides it.
            startService(playlistIntent);
            showRefreshProgress();
        } else {
            // When the builder yields nothing, the old playlist is shown again at its saved
            // position.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            restoreListPosition(getListView());
        }
    }

    /**
     * Reads the stored repeat mode name from APP_PREFS, defaulting to OFF when none was saved; the
     * playlist, then the service, are consulted only if nothing was obtained from the preferences.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) repeatMode = RepeatMode.valueOf(sharedPrefs.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.getRepeatMode();
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) playlistMode = PlaylistMode.valueOf(sharedPrefs.getString(PLAYLIST_MODE_PREF, PlaylistMode.SEQUENTIAL.name()));
        if (playlistMode == null) {
            if (playlist != null) playlistMode = playlist.getPlaylistMode();
            else if (audioService != null) playlistMode = audioService.getPlaylistMode();
            else playlistMode = PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    //endregion

    //region Overrides
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The helper is called before the default back handling finishes the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // Transport buttons send intents to the service; previous and next only move the local
        // selection when the service is not playing this playlist; shuffle toggles and repeat
        // cycles.
        if (v != null) {
            Intent utilityIntent;
            int viewId = v.getId();

            // Play hands the current playlist to the service and starts at its current index, or
            // at 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    utilityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    utilityIntent.putExtra("com.prisanix.abdelhamid.kichk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    utilityIntent.putExtra("com.prisanix.abdelhamid.kichk.extra.PLAYER_TYPE", 0);
                    startService(utilityIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    utilityIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(utilityIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    utilityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(utilityIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist it moves the track itself; otherwise only
                // the highlighted selection moves and the adapter redraws.
                if (isPlayingThisPlaylist()) {
                    utilityIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(utilityIntent);
                } else if (playlist!=null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    utilityIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(utilityIntent);
                } else if (playlist!=null) {
                    playlist.advance(AdvanceType.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }
            else if (viewId == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new state
                // each time.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Item ids hold list positions (see onCreateContextMenu), so -1 marks an item that is not
        // one of this screen's track entries and goes to the superclass.
        boolean handled = true;
        int menuPosition = item.getItemId();

        if (menuPosition != -1) {
            // List position plus listOffset gives the playlist index used by every case below.
            menuPosition += listOffset;

            switch (item.getGroupId()) {

                case MENU_CONTEXT_RINGTONE:
                    if (ringtoneAllowed) setRingtoneForTrack(menuPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_CONTEXT_NOTIFICATION:
                    if (notificationAllowed) setRingtoneForTrack(menuPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_CONTEXT_ALARM:
                    if (alarmAllowed) setRingtoneForTrack(menuPosition, RingtoneManager.TYPE_ALARM);
                    break;

                case MENU_CONTEXT_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(menuPosition);
                            if (selected != null) {

                                // The shared text describes the long-pressed track, unlike the
                                // action bar share, which prefers what the service is playing.
                                String itemLabel = buildNowPlayingLabel(selected);
                                if (itemLabel.length() == 0) {
                                    itemLabel = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemLabel);
                            } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null) startActivity(intent);
                    }
                    break;

                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup.
                case MENU_CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(menuPosition);
                        if (selected != null) {
                            pendingInfoItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Live streams and items that are not cacheable are ignored. The third download
                // argument, like the AUTOPLAY extra of the intent fallback, is true here and false
                // for a plain download.
                case MENU_CONTEXT_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(menuPosition);
                        if (selected != null && selected.isCacheable() && !selected.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) audioCacheService.download(selected.getUri(), false, true);
                            else {
                                Intent intent = new Intent("com.prisanix.abdelhamid.kichk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI", selected.getUri());
                                intent.putExtra("com.prisanix.abdelhamid.kichk.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(menuPosition);
                        if (selected != null && selected.isCacheable() && !selected.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) audioCacheService.download(selected.getUri(), false, false);
                            else {
                                Intent intent = new Intent("com.prisanix.abdelhamid.kichk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI", selected.getUri());
                                intent.putExtra("com.prisanix.abdelhamid.kichk.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case MENU_CONTEXT_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(menuPosition);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.getUri());
                        }
                    }
                    break;

                // Both play actions go through playTrack with the same index.
                case MENU_CONTEXT_PLAY:
                    playTrack(menuPosition);
                    break;

                case MENU_CONTEXT_PLAY_CACHED:
                    playTrack(menuPosition);
                    break;

                // Pause and stop act only when the long-pressed row is the current track of the
                // playlist the service holds, so they cannot affect another playlist.
                case MENU_CONTEXT_PAUSE:
                    if (audioService!=null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                        audioService.syncPlaylist();
                        audioService.setAutoplay(false);
                        Intent utilityIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(utilityIntent);
                    }
                    break;

                case MENU_CONTEXT_STOP:
                    if (audioService!=null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                        audioService.syncPlaylist();
                        audioService.setAutoplay(false);
                        Intent utilityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(utilityIntent);
                    }
                    break;

                // Restart seeks the service to 0 when the row is the current track, and resets the
                // cached progress for that file to 0 when the cache service is bound; the list
                // redraws only if something changed.
                case MENU_CONTEXT_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean isSelected = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition);
                        if (isSelected) {
                            audioService.syncPlaylist();
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) audioCacheService.setProgress(playlist.getFilename(menuPosition), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getFilename(menuPosition), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletion goes to the bound cache service, or to an explicit DELETE intent when
                // it is not bound.
                case MENU_CONTEXT_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(menuPosition);
                        if (selected != null) {
                            if (audioCacheService != null) audioCacheService.deleteFile(selected.getUri());
                            else {
                                Intent intent = new Intent("com.prisanix.abdelhamid.kichk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI", selected.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // An unknown group returns straight away; every known group reports the item
                    // as handled.
                    return super.onContextItemSelected(item);
            }
        } else handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the layout and controls, wires the listeners, applies the theme, restores
        // dialog and refresh state from the bundle, and then either builds the playlist now or
        // asks the manager for it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls live in a ViewStub; an inflation that gives no view hides the stub instead.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids declared inside music_controls, which the findViewById calls
            // below depend on.
            viewStub.setInflatedId(View.NO_ID);
            View stubView = viewStub.inflate();
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView trackView = (TextView) stubView.findViewById(R.id.track_title);
                if (trackView != null) {
                    try {
                        // The fixed color string always parses, but the catch keeps a parse
                        // failure from ending onCreate.
                        trackView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ignored) { }
                }
            }
        }

        // Listen for click events on individual buttons
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        // Set icon and title text
        if (themeId==-1) themeId = ThemeUtils.getThemeId(this);

        // The action bar uses themeId, which is resolved above when still at its -1 default.
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            ThemeUtils.setupActionBar(actionBar, false, themeHelper.getSetting(this, "classic"));
            ThemeUtils.applyTheme(this, actionBar, themeId);
        }

        // Allow context menus to work with list view
        ListView listView = getListView();
        // Enables onCreateContextMenu for long presses on rows.
        registerForContextMenu(listView);

        // Lookup the background image view
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio71564_background_image);
        View frostedBackground = findViewById(R.id.background_frosting);
        // ARGB color with alpha 0x7f, about half opacity, over the background image.
        if (frostedBackground!=null)  frostedBackground.setBackgroundColor(0x7f333333);

        boolean showingTrack;
        // Dialog fields, status text, refresh flags and expandability come from the bundle when
        // the activity is being recreated.
        if (savedInstanceState!=null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as showing a track, so the playlist reload below ignores the
            // age limit in that case too.
            showingTrack = showingTrackInfo || pendingInfoItem!=null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText!=null) setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else showingTrack = false;

        // A new screen never starts playback from restoreListPosition unless something sets this
        // flag later.
        pendingPlaylistSync = false;

        // Load or build the playlist, then restore the list position
        if (!Audio71564_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, expandability is recomputed from the track type and file
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71564_track_types, R.array.Audio71564_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable playlist is loaded asynchronously; an age limit of 0 is requested
                // while a track info dialog or lookup is restored, PLAYLIST_MAX_AGE otherwise.
                schedulePlaylistLoad(!showingTrackInfo && !showingTrack ? PLAYLIST_MAX_AGE : 0L);
            } else {
                // A fixed playlist is built synchronously from the four track arrays with the
                // saved modes, so the list can be filled right away.
                playlist = new PlaylistBuilder(this)
                        .setId(PLAYLIST_URI)
                        .setTracks(this,R.array.Audio71564_track_files, R.array.Audio71564_track_titles, R.array.Audio71564_track_descriptions, R.array.Audio71564_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getClass().getName())
                        .build();
                restoreListPosition(listView);
            }
        } else {
            // While the manager is busy, no new request is started; expandability is recomputed
            // only for a fresh start because the bundle restores it otherwise, and the spinner is
            // shown if an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71564_track_types, R.array.Audio71564_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio71564_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        // Keep media volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The helper receives the content layout looked up by id, which may be null if the layout
        // lacks it.
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);

        // Rotation is read from the default display of the window manager.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the row menu: a header with the track title, a track info item, and ringtone,
        // notification, alarm and share items as the flags allow.
        super.onCreateContextMenu(menu, v, menuInfo);
        // Rows come from the list view, so the menu info is the adapter variant carrying the row
        // position.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int adapterPosition = adapterMenuInfo.position;
        adapterPosition += listOffset;
        // Positions that do not map to a valid playlist index get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // The raw row position, without listOffset, is stored as the item id;
                // onContextItemSelected adds the offset back.
                menu.add(MENU_CONTEXT_TRACK_INFO, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is omitted on devices whose phone type is NONE, matching the
            // check in setRingtoneForTrack.
            if (ringtoneAllowed && hasTelephony()) menu.add(MENU_CONTEXT_RINGTONE, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(MENU_CONTEXT_NOTIFICATION, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(MENU_CONTEXT_ALARM, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(MENU_CONTEXT_SHARE, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        // Dialogs are created once per id by the framework; the track info content is filled later
        // in onPrepareDialog.
        switch (id) {

            case DIALOG_ABOUT:
                dialog = AboutDialogHelper.createAboutDialog(this);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Audio71564_DismissOnClickListener(this))
                        .setOnCancelListener(new Audio71564_DismissOnCancelListener(this))
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog goes to a listener that receives this activity.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Audio71564_CancelTaskOnCancelListener(this));
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets its history file and the intent from createShareIntent at the
        // moment the menu is built.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName(SHARE_HISTORY_FILE);
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else menu.removeItem(R.id.share);

        // The default menu is inflated after the list menu, so its items follow the list items.
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only for expandable playlists; a spinner requested earlier is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup, drops the pending item and service reference, and
        // releases the background drawables.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        if (infoTask!=null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        this.audioService = null;

        if (backgroundImage!=null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // List positions are shifted by listOffset before playback; a negative result is ignored.
        int trackPosition = listOffset + position;
        if (trackPosition >= 0) playTrack(trackPosition);
        super.onListItemClick(l,v,position,id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled in the switch go to ThemeUtils.handleOptionsItem and then to the
        // superclass.
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.stop:
                if (audioService!=null) {
                    Intent utilityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(utilityIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so that restoreListPosition can return to it
                // after the expansion.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            // The shuffle cases leave handled false, so the item is also passed on to ThemeUtils
            // and the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE,null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL,null);
                break;

            // Repeat choices apply only when a playlist exists; otherwise the item falls through
            // to the later handlers.
            case R.id.repeat_mode_off:
                if (playlist!=null) {
                    setRepeatMode(RepeatMode.OFF,null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    setRepeatMode(RepeatMode.ONE_TRACK,null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS,null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumping needs the service to be playing this playlist and a valid current
                    // index; every other case ends in the no_current_track toast.
                    if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        // The playlist index minus listOffset gives the list position to scroll
                        // to.
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) handled = ThemeUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onPause() {

        // Saves the list position on every pause and clears retainingConfig.
        LifecycleHelper.onPause(this);
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For track info, the stored strings are written into the reused view; for the progress
        // dialog, the lookup matching the item type is started.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Rows are only filled while showingTrackInfo is set and the view has been inflated.
            if(showingTrackInfo && trackInfoView != null) {

                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle==null || trackInfoTitle.length()==0) textView.setText(getString(R.string.track_has_no_title));
                    else textView.setText(trackInfoTitle);
                }

                View headingView, lineView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each follow the same rule: a
                // non-empty value shows its heading, divider line and text, an empty or null one
                // hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
                    if (headingView!=null) headingView.setVisibility(View.VISIBLE);
                    if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                    if (textView!=null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView!=null) headingView.setVisibility(View.GONE);
                    if (lineView!=null) lineView.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear!=null && trackInfoYear.length()>0) {
                    if (headingView!=null) headingView.setVisibility(View.VISIBLE);
                    if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                    if (textView!=null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView!=null) headingView.setVisibility(View.GONE);
                    if (lineView!=null) lineView.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                    if (headingView!=null) headingView.setVisibility(View.VISIBLE);
                    if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                    if (textView!=null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView!=null) headingView.setVisibility(View.GONE);
                    if (lineView!=null) lineView.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
                    if (headingView!=null) headingView.setVisibility(View.VISIBLE);
                    if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                    if (textView!=null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted rather than set directly, so it runs after the
                        // dialog content has been laid out.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Audio71564_ScrollToPositionRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (headingView!=null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView!=null) lineView.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup runs in a background task whose callback receives this activity and the
            // item; a missing item posts the error runnable instead.
            if (pendingInfoItem != null) {
                // Live streams are queried remotely by URI; other tracks read file or asset
                // metadata.
                boolean isRemote = pendingInfoItem.getTrackType().isLiveStream();
                final AudioItem item = pendingInfoItem;
                if (isRemote) {
                    pendingInfoItem = item;
                    Audio71564_StreamInfoCallback statsCallback = new Audio71564_StreamInfoCallback(this, item);
                    RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(statsCallback);
                    infoTask = remoteInfoLoader;
                    remoteInfoLoader.execute(item.getUri());
                } else {
                    pendingInfoItem = item;
                    Audio71564_TrackInfoCallback metadataCallback = new Audio71564_TrackInfoCallback(this, item);
                    // Assets are opened as file descriptors. With a playlist folder of "tracks"
                    // and a URI of "a.mp3", the asset opened is "tracks/a.mp3".
                    if (item.isAsset()) {
                        MetadataLoadTask task = new MetadataLoadTask(metadataCallback);
                        infoTask = task;
                        try {
                            String filename = item.getUri();
                            // A recreated screen can restore this dialog before its playlist is loaded again.
                            String playlistFolder = playlist != null ? playlist.getFolder() : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) filename = playlistFolder + "/" + filename;
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) handler.post(new Audio71564_TrackInfoRunnable(this, item));
                        }

                    } else {
                        // A track that is not an asset is read from its URI by a file metadata
                        // task.
                        FileInfoTask task = new FileInfoTask(metadataCallback);
                        infoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                if (handler != null) handler.post(new Audio71564_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Puts the check mark on the shuffle and repeat submenu items that match the stored modes
        // each time the menu is about to show.
        MenuItem selectItem = menu.findItem(R.id.shuffle_mode);
        if (selectItem != null) {
            SubMenu subMenu = selectItem.getSubMenu();
            if (subMenu != null) {
                PlaylistMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int selection = mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(selection);
                if (item != null) item.setChecked(true);
            }
        }

        selectItem = menu.findItem(R.id.repeat_mode);
        if (selectItem != null) {
            SubMenu subMenu = selectItem.getSubMenu();
            if (subMenu != null) {

                int selection;
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        selection = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selection = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        selection = R.id.repeat_mode_off;
                        break;
                    default:
                        selection = R.id.repeat_mode_off;
                        break;

                }
                MenuItem item = subMenu.findItem(selection);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded when coming back: an EXPANDED status expands
        // again, a SAVED status reloads from the file within the one-day limit, and any other
        // status does nothing.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio71564_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) schedulePlaylistLoad(PLAYLIST_MAX_AGE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The state is not applied here because the adapter may not be set yet; onResume applies
        // it.
        super.onRestoreInstanceState(savedInstanceState);

        // Keep the saved list state until onResume
        listState = savedInstanceState.getParcelable(LIST_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the previous scroll position
        if (listState != null) {
            // Applied once, then cleared so later resumes keep the user's own scrolling.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is in progress.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves list state, the dialog lookup and contents, refresh flags, expandability and the
        // status text; onCreate reads the same keys back.
        super.onSaveInstanceState(outState);

        // Save the list scroll state
        listState = getListView().onSaveInstanceState();
        // The same state is also kept in the field, so onResume can reuse it if the activity is
        // not recreated.
        outState.putParcelable(LIST_STATE, listState);

        if (pendingInfoItem!=null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog and its view exist; otherwise the
        // previous value is not written.
        if (showingTrackInfo && trackInfoView!=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // A spinner that could not be shown yet is saved so that the recreated menu can display
        // it.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service if no bind is pending, registers each receiver if it is not
        // already registered, and refreshes the seek bar.
        super.onStart();

        LifecycleHelper.onStart(this);
        // The theme is refreshed on every start with the id resolved in onCreate.
        ThemeUtils.refreshTheme(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops repeat binds; onStop clears it after unbinding.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.prisanix.abdelhamid.kichk.audio.action.START", null, this, AudioService.class);
            // The START intent asks for player type 0, the same value the play button sends.
            bindIntent.putExtra("com.prisanix.abdelhamid.kichk.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, matching onStop, which
        // unregisters and nulls it.
        if (audioServiceReceiver == null) {

            // Register broadcast receiver
            IntentFilter filter = new IntentFilter("com.prisanix.abdelhamid.kichk.broadcast.STATE_CHANGED");
            filter.addAction("com.prisanix.abdelhamid.kichk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prisanix.abdelhamid.kichk.broadcast.POSITION_CHANGED");
            filter.addAction("com.prisanix.abdelhamid.kichk.broadcast.TRACK_CHANGED");
            filter.addAction("com.prisanix.abdelhamid.kichk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio71564_AudioServiceReceiver(this);
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {

            // Register broadcast receiver
            IntentFilter filter = new IntentFilter("com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prisanix.abdelhamid.kichk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio71564_SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {

            // Register broadcast receiver
            IntentFilter filter = new IntentFilter("com.prisanix.abdelhamid.kichk.Audio71564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prisanix.abdelhamid.kichk.Audio71564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prisanix.abdelhamid.kichk.Audio71564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prisanix.abdelhamid.kichk.Audio71564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prisanix.abdelhamid.kichk.Audio71564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio71564_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }

        // Reflects the current service state now; the seek bar stays disabled until the service is
        // bound and playing this playlist.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio71564_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheRefreshTask!=null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinds only after a bind request so that unbindService is never called for a connection
        // that was never bound.
        if (serviceBindRequested) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver!=null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver!=null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver!=null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next lookups search the current layout again.
        trackTitleView = null;
        seekBar = null;
        // The spinner is removed when the screen stops.
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //endregion

    //region Helpers

    void setSeekBarToStart() {
        // Resets both the bar and the elapsed-time text to the start.
        if (seekBar==null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar!=null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // Stops the blinking of the elapsed time and leaves it visible
    void stopTimeBlink() {
        // Needs the time view cached by setCurrentTimeText; it is left visible so blinking never
        // ends on the hidden phase.
        if (progressIndicator != null && timeCurrentView != null) {
            progressIndicator.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    void startTimeBlink() {
        if (progressIndicator != null) {
            // The indicator's blink runnable does the toggling.
            progressIndicator.startBlinking();
        }
    }

    final void refreshSeekBar() {
        // Always refetched because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar!=null) {
            // The bar is disabled unless the service is bound and playing this playlist.
            if (audioService==null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            // Duration and position are read only once the service is prepared; a position of -1
            // shows 0:00.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // A null cached title view, for example after playTrack or onStop, refreshes the
                // title from the service.
                if (trackTitleView==null) setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // The same variable then holds the duration, which sets the total time text, again
                // with 0:00 for -1.
                currentPosition = audioService.getDuration();

                if (currentPosition != -1) setTotalTimeText(TimeFormatter.format(currentPosition));
                else setTotalTimeText("0:00");

                // Progress polling starts one second later and only while the service is playing.
                if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // A new listener that receives this activity is attached on each refresh.
            seekBar.setOnSeekBarChangeListener(new Audio71564_SeekBarListener(this));

            // Initialize play/pause state
            updatePlayPauseButtons(audioService.isPlaying());

        }
    }

    /**
     * Passes the current playlist to the manager through its static setter and starts a SAVE to
     * PLAYLIST_FILENAME; the setter must run before startService.
     */
    final void savePlaylist() {

        // Start playlist manager to save the playlist
        Intent startIntent = new Intent("com.prisanix.abdelhamid.kichk.Audio71564.PlaylistManager.action.SAVE", null, this, Audio71564_PlaylistManager.class);
        startIntent.putExtra("com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio71564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);

    }

    private void saveListPosition() {
        // Stores the first visible row and the pixel offset of its top, which restoreListPosition
        // feeds to setSelectionFromTop.
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        // An empty list has no first child, so the offset is 0.
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putInt(LIST_SCROLL_POSITION, firstVisiblePosition);
                editor.putInt(LIST_SCROLL_OFFSET, top);
                if (playlist != null) {
                    // Playback state and current index are written only when a playlist exists.
                    editor.putString(PLAYER_STATE, playlist.getPlaybackState().name());
                    editor.putInt(CURRENT_TRACK_ID, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Builds "listening to" text for an item: the title followed by any artist, album and year in
     * parentheses, separated by commas. For example, title "T", artist "A", no album and year "Y"
     * gives "T (A, Y)". A link item gets its URI appended; an item with no title uses its URI.
     */
    private String buildNowPlayingLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            label = item.getTitle();
            // A null or empty title skips the details and uses the URI, or an empty string when
            // there is no URI.
            if (label != null && label.length()>0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean partAdded = false;

                boolean hasArtist = artist!=null && artist.length() > 0;
                boolean hasAlbum = album!=null && album.length() > 0;
                boolean hasYear = year!=null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        partAdded = true;
                        if (hasAlbum) {
                            label += ", " + album;
                            partAdded = true;
                            if (hasYear) {
                                label += ", " + year;
                                partAdded = true;
                            }
                        } else if (hasYear) {
                            label += ", " + year;
                            partAdded = true;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        partAdded = true;
                        if (hasYear) {
                            label += ", " + year;
                            partAdded = true;
                        }
                    } else if (hasYear) {
                        label += year;
                        partAdded = true;
                    }
                    if (partAdded) label += ")";
                }
                if (item.isLink()) {
                    // The URI is joined with a space only when there is already some text.
                    label = (label.length() > 0 ? label+" " : "") + item.getUri();
                }
            } else {
                String path = item.getUri();
                label = (path!=null && path.length()>0) ? item.getUri() : "";
            }
        }
        // Every result, even an empty label, is wrapped in the listening_to string.
        return getString(R.string.listening_to, label);
    }

    /**
     * Prefers what the prepared service reports as now playing, then the playlist's current item,
     * and lastly the app title.
     */
    private Intent createShareIntent() {
        String itemLabel = "";

        if (audioService != null && audioService.isPrepared()) {

            String name = audioService.getNowPlayingText();
            // The no_track placeholder is excluded so the service's idle text is never shared.
            if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                itemLabel = getString(R.string.listening_to, name);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isLink()) {
                itemLabel = (itemLabel.length() > 0 ? itemLabel+" " : "") + currentItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Used only when the service is missing or not prepared and the playlist has a current
            // index.
            AudioItem item = playlist.getCurrentItem();
            itemLabel = buildNowPlayingLabel(item);
        }
        // An empty label falls back to the app title for the current theme.
        if (itemLabel.length() == 0) {
            itemLabel = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, itemLabel);
        return intent;
    }

    /**
     * When the refresh item does not exist yet, only the flag is set; onCreateOptionsMenu later
     * calls this again and then shows the spinner and clears the flag.
     */
    private void showRefreshProgress() {

        // Show progress bar in place of refresh button
        if (refreshMenuItem!=null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else refreshInProgress = true;
    }

    /**
     * Restores the refresh button and clears any deferred request.
     */
    final void hideRefreshProgress() {

        // Set refresh menu item back to normal
        if (refreshMenuItem!=null) refreshMenuItem.setActionView(null);
        refreshInProgress = false;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // True when the telephony service is unavailable or reports a phone type other than NONE.
        return telephony==null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service is bound, a playlist exists and the playlist matches the
     * service's playlist; transport buttons, the seek bar and goto current track depend on it.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    //endregion

}
