/*
 * An IntentService that loads, expands and saves one shared in-memory playlist kept in a static
 * field, and reports each outcome by broadcast. onHandleIntent handles queued intents one at a
 * time on the worker thread and dispatches by action. Load reads a stored playlist through
 * PlaylistStore and keeps it only if its timestamp is within a maximum age. Expand rebuilds the
 * current playlist with tracks from resource string arrays through PlaylistBuilder, optionally
 * saving it afterwards, and save writes the current playlist. Every status change goes through
 * setStatus, which also persists it for the static readStatus queries, while cancel requests are
 * caught in onStartCommand on the main thread so they can reach the job in progress.
 */
package com.prisanix.abdelhamid.kichk;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71572_PlaylistManager extends IntentService {

    /**
     * Actions dispatched by onHandleIntent; CANCEL has its effect in onStartCommand before the
     * intent is queued.
     */
    static final String ACTION_LOAD = "com.prisanix.abdelhamid.kichk.Audio71572.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.prisanix.abdelhamid.kichk.Audio71572.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.prisanix.abdelhamid.kichk.Audio71572.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.prisanix.abdelhamid.kichk.Audio71572.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry the status
     * name under EXTRA_STATUS.
     */
    static final String BROADCAST_ERROR = "com.prisanix.abdelhamid.kichk.Audio71572.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.prisanix.abdelhamid.kichk.Audio71572.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.prisanix.abdelhamid.kichk.Audio71572.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prisanix.abdelhamid.kichk.Audio71572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.prisanix.abdelhamid.kichk.Audio71572.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Intent extra keys shared by requests and broadcasts; the four RES_ID extras name
     * string-array resources used by the expand action.
     */
    static final String EXTRA_FILENAME = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Private preferences file and key where setStatus stores the status name, so other components
     * can read it without a service instance.
     */
    private static final String PREF_FILENAME
            = "com.prisanix.abdelhamid.kichk.Audio71572.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives this service instance and is what getCurrentPlaylist
     * returns; it changes only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The job in progress is kept in these fields so onStartCommand and onDestroy can cancel it
     * from the main thread.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder expander;

    public Audio71572_PlaylistManager() {
        super("Audio71572_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the store loaded without cancel or failure and the data is
     * fresh. With the one-day default (86400000 ms) and data saved 25 hours ago, age is 90000000
     * ms, so the status becomes STALE and null is returned. A maximum age of zero or less accepts
     * any age, while a timestamp later than now gives a negative age and counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist oldPlaylist = null;
        // The store goes into the field before load starts, so a cancel arriving during the load
        // can mark it cancelled.
        store = new PlaylistStore();
        if (store != null) {
            try {
                // Taken before the load, so time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // On a cancelled load the status is not changed and stays LOADING, and
                // null is returned.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        oldPlaylist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return oldPlaylist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast,
     * which omits the filename when it is null. On success the status becomes SAVED and
     * PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before the store is replaced, so onDestroy sees SAVING and leaves the new store
        // running.
        setStatus(PlaylistStatus.SAVING);
        store = new PlaylistStore(playlist);
        if (store == null) {
            return;
        }

        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intentToBroadcast = new Intent();
            intentToBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intentToBroadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences prefs = getSharedPreferences(
                PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, st.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so it must follow the setStatus call that records the failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * component holding a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; a load job is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isRunning() || store.isPending())) {
                // Cancel the store's job unless the playlist is being saved.
                store.state = JobState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, so an unfinished expand is dropped when
        // the service is destroyed.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, that is 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent intentToBroadcast = new Intent();
                            intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only here, on a successful load.
                            currentPlaylist = loadedPlaylist;
                            intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentToBroadcast);
                        }
                    } else {
                        // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the store reported a failure without throwing.
                        Intent intentToBroadcast = new Intent();
                        intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentToBroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String oldPlaylistId = oldPlaylist.getId();
                    // A missing id extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check when saving is requested, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean backUpAfterExtraction = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.getId());
                        // Nothing was built, so the checks below have nothing more to report.
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building, so a cancel can reach the
                            // builder. The new playlist keeps the old id, directory and metadata,
                            // with tracks added from four parallel arrays.
                            expander = new PlaylistBuilder(oldPlaylist.getId(),
                                    oldPlaylist.getDirectory());
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrs = resources.getStringArray(descriptionsResId);
                                String[] typesStr = resources.getStringArray(trackTypesResId);
                                expandedPlaylist = expander.setDescription(oldPlaylist.getDescription())
                                        .setAuthor(oldPlaylist.getAuthor())
                                        .setLanguage(oldPlaylist.getLanguage())
                                        .setCategory(oldPlaylist.getCategory())
                                        .addTracks(fileNames, titles, descrs, typesStr).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a null result, so a cancelled build
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent intentToBroadcast = new Intent();
                            intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before receivers are
                            // told its id.
                            currentPlaylist = expandedPlaylist;
                            intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(intentToBroadcast);
                        }
                        // Runs after the EXPANDED broadcast, so receivers then get PLAYLIST_SAVED
                        // or an error, and the status moves on to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (backUpAfterExtraction) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no playlist or
                // filename.
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // This is handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so it can flag and cancel the job
        // currently running on the worker thread. The cancel intent is still passed to super and
        // queued, and it does nothing when onHandleIntent reaches it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = JobState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf(); // prevent the pending jobs, if any.
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
