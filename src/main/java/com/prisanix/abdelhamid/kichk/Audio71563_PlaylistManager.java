/*
 * Serves load, expand and save requests one at a time on the IntentService worker thread, while a
 * cancel request is handled at once in onStartCommand. Each step records its status in a volatile
 * field and in a private SharedPreferences entry, so other components can poll it through
 * readStatus and the is* helpers. Load and expand put their result into currentPlaylist before
 * broadcasting it. Expand and save take their input from currentPlaylist. Cancelling sets the
 * cancelled flag and cancels the store or builder in use, and the handlers check these after their
 * work returns.
 */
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
 * Loads, expands and saves the Audio71563 screen's playlist on a worker thread, and reports
 * each result by broadcast. The playlist itself is handed over through a static slot.
 */
public class Audio71563_PlaylistManager extends IntentService {
    /**
     * Filled by setCurrentPlaylist and by a successful load or expand, and read by expand and
     * save. Being static, it outlives any one service instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistBuilder expander;

    /**
     * Besides being persisted, this value goes into the NOT_LOADED and error broadcasts, so it
     * must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStore playlistFile;

    /**
     * Name of the preferences file whose single key, STATUS, holds the last status name.
     */
    private static final String THIS_CLASS_SHARED_PREFERENCES
            = "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager";

    private static final String ACTION_CANCEL = "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.action.EXPAND";

    private static final String ACTION_LOAD = "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.action.SAVE";

    private static final String BROADCAST_ERROR = "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILES_RES_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_FILENAME = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(THIS_CLASS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs.contains("STATUS")) {
            // The default is never used because contains was checked. An unknown stored name makes
            // valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio71563_PlaylistManager() {
        super("Audio71563_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000,
                // one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // expander is whatever builder the last expand left, or null if there was
                    // none, so a builder cancelled earlier also blocks publishing this load.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once and the store is never opened.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The slot is read once, so a later setCurrentPlaylist cannot change the input
                // partway through the build.
                Playlist initialPlaylist = currentPlaylist;

                if (initialPlaylist != null) {
                    final String playlistId = initialPlaylist.getId();
                    // A missing extra gives id 0, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        final Resources resources = getResources();
                        expander = new PlaylistBuilder(initialPlaylist.getId(), initialPlaylist.getDirectory());
                        playlist = expander.setTitle(initialPlaylist.getTitle()).setDescription(initialPlaylist.getDescription())
                                .setImage(initialPlaylist.getImage()).setType(initialPlaylist.getType())
                                .setTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId))
                                .build();
                    }

                    // cancelled is tested first. When it was already set above, no new builder was
                    // made and the stale expander is never consulted.
                    if (cancelled || expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The slot is updated before the broadcast, so receivers calling
                        // getCurrentPlaylist get the expanded playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                        sendBroadcast(broadcast);
                        // Saving runs only after EXPANDED has been broadcast, so the status then
                        // moves on to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing is in the slot to expand, so neither filename nor id can be
                    // reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // With a null playlist or filename, this ends as ERROR_SAVING plus an error
                // broadcast.
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. super then queues the CANCEL intent too, and onHandleIntent matches no
     * branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = JobState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any store or builder
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        playlistFile = new PlaylistStore();
        try {
            // The time is taken before open, so the time spent opening does not count toward the
            // file's age.
            final long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                final long age = now - playlistFile.timestamp;
                // A maxAge of 0 or less turns off the age check. A negative age, meaning a
                // timestamp in the future, counts as stale. For example, with maxAge 86400000 and
                // a file written 25 hours earlier, age is 90000000, so the status is STALE and
                // null is returned.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.loadFrom(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Any rejected argument or IOException falls through to the error lines at the end. Only
        // success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistStore(playlist);
            try {
                playlistFile.saveTo(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes synchronously, so the stored status is in place before the caller sends
        // any broadcast that depends on it.
        getSharedPreferences(THIS_CLASS_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("STATUS", status.name()).commit();
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status field as it stands, which is why each caller sets the status
        // before calling.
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
        // A save in progress is left to finish, while a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = JobState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
