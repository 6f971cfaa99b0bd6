package com.prisanix.abdelhamid.kichk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio71566_PlaylistManager extends IntentService {

    private static Playlist currentPlaylist;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * It is never set back to false, so once a cancel arrives every later load or expand in this
     * instance reports cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistBuilder expander;

    /**
     * In-memory copy of the persisted status. The broadcasts read this field for EXTRA_STATUS, so
     * setStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, so cancelling and onDestroy only reach the most recent
     * store.
     */
    private volatile PlaylistStore playlistFile;

    /**
     * The name of the shared preferences file where this class saves its state values.
     */
    private static final String THIS_CLASS_SHARED_PREFERENCES
            = "com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager";

    /**
     * Action that cancels the running load or expand. It is handled when the start intent arrives,
     * before it is queued.
     */
    private static final String ACTION_CANCEL = "com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.action.CANCEL";

    /**
     * Action that expands the current playlist with the tracks from the string array resources
     * given in the resource ID extras, and optionally saves it afterwards.
     */
    private static final String ACTION_EXPAND = "com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.action.EXPAND";

    /**
     * Action that loads a playlist from the file given in the FILENAME extra, unless it is older
     * than the MAX_AGE_MILLISECS extra.
     */
    private static final String ACTION_LOAD = "com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.action.LOAD";

    /**
     * Action that saves the current playlist to the file given in the FILENAME extra.
     */
    private static final String ACTION_SAVE = "com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.action.SAVE";

    /**
     * Broadcast sent when loading, expanding or saving fails or is cancelled. The cause is given in
     * the {@value EXTRA_STATUS} of the broadcast's intent.
     */
    private static final String BROADCAST_ERROR = "com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast sent when a playlist has been expanded. The playlist can be obtained by calling
     * {@link #getCurrentPlaylist()}.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when a playlist has been loaded. The playlist can be obtained by calling
     * {@link #getCurrentPlaylist()}.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent when loading yielded no playlist. The cause is given in the
     * {@value EXTRA_STATUS} of the broadcast's intent.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when a playlist has been saved. The filename is given in the intent's extra
     * FILENAME.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The extra used to pass the string array resource ID of the track files.
     */
    private static final String EXTRA_FILES_RES_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The extra used for the filename.
     */
    private static final String EXTRA_FILENAME = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME";

    /**
     * The extra used for the playlist's ID.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The extra used to pass the maximum age of a playlist in milli-seconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The extra used with the {@value BROADCAST_ERROR} and {@value BROADCAST_PLAYLIST_NOT_LOADED}
     * broadcasts to pass the {@link PlaylistStatus} enum name.
     */
    private static final String EXTRA_STATUS = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.STATUS";

    /**
     * The extra used to tell whether the expanded playlist should be saved to FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The extra used to pass the string array resource ID of the track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The extra used to pass the string array resource ID of the track titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The extra used to pass the string array resource ID of the track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Returns the current playlist, or null if a loading or expanding process is not yet finished
     * or was not even started or had failed.
     *
     * @return The current playlist, or null if a loading or expanding process is not yet finished or was not even started or had failed.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if this service is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        // Reads the persisted value, so it works from any context while the service is not
        // running. A status written before the process ended stays until the next setStatus.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if this service is expanding or loading a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if this service is expanding a playlist or saving a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the saved current status from the shared preferences file.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Each manager class uses its own preferences file, so their statuses are kept apart.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(THIS_CLASS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, for example after one is renamed.
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    public Audio71566_PlaylistManager() {
        super("Audio71566_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time in arrival order. A SAVE
     * queued after an EXPAND therefore saves the expanded playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, which is 24 hours. A value of 0 or less turns off
                // the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Loading is not interrupted by this check; it runs after loadPlaylist
                    // returns. A playlist loaded while any of the three cancel markers was set is
                    // dropped, and currentPlaylist keeps its previous value.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before sending, so receivers calling getCurrentPlaylist see
                                // the new playlist.
                                currentPlaylist = playlist;

                                broadcast.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(broadcast);
                            }
                        } else {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // the base while expanding.
                Playlist initialPlaylist = currentPlaylist;

                if (initialPlaylist != null) {

                    final String playlistId = initialPlaylist.getId();
                    // Each of the four IDs must name a string array resource. A missing extra
                    // yields 0, and getStringArray(0) throws Resources.NotFoundException, which
                    // nothing here catches.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty test. Saving is then attempted and ends in
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.getId());
                        // Nothing was built, so the checks below have nothing more to report.
                        return;
                    } else if (initialPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {

                            // Kept in a field so onStartCommand and onDestroy can cancel the build
                            // from the main thread.
                            expander = new PlaylistBuilder(initialPlaylist.getId(), initialPlaylist.getDirectory());
                            if (expander != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                                // The result keeps the initial playlist's ID, directory, title,
                                // description, image and type. Only the tracks come from the
                                // resources.
                                final PlaylistBuilder builder
                                        = expander.setTitle(initialPlaylist.getTitle()).setDescription(initialPlaylist.getDescription())
                                        .setImage(initialPlaylist.getImage()).setType(initialPlaylist.getType())
                                        .setTracks(files, titles, descriptions, trackTypeStrings);
                                playlist = builder.build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Cancellation wins over a finished build. The built playlist is dropped and
                    // currentPlaylist keeps the initial one.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcast);
                        }

                        // The status moves on from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Uses whatever playlist is current when this intent is handled. If it is null,
                // the result is ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches the running job at
     * once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // The state is set directly, and the store is marked cancelled whether it is
                    // loading or saving.
                    playlistFile.state = JobState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // IntentService quits its looper on destroy, so intents still waiting in the queue
                // are not handled. The current job runs until it notices the cancel.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from file into memory.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist playlist = null;

        playlistFile = new PlaylistStore();
        if (playlistFile != null) {
            try {

                // Taken before open, so the time spent opening does not count toward the age.
                final long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                } else {
                    // For example, now = 100,000,000 and timestamp = 10,000,000 gives an age of
                    // 90,000,000 ms, which is over the 86,400,000 default, so the result is STALE.
                    // A negative age, from a timestamp in the future, is also stale.
                    final long age = now - playlistFile.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.loadFrom(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must stay before the IOException handler because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the given playlist to a file for later loading and expanding.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist or a null or empty filename goes straight to the ERROR_SAVING tail
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load store, so a later cancel or onDestroy targets this save.
            playlistFile = new PlaylistStore(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.saveTo(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);

                // Skips the error tail below, which every other path through this method reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets and remembers the current playlist status.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // commit() writes synchronously, so readStatus from another component sees the new value
        // once this returns.
        SharedPreferences prefs = getSharedPreferences(THIS_CLASS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current playlist error status and the given file name and/or playlist ID.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {

        // A store still working while the status is SAVING is left to finish. Load stores are
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = JobState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
