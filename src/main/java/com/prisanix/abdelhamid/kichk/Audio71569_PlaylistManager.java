/*
 * An IntentService that loads a playlist from storage, expands the current playlist with tracks
 * taken from string-array resources, and saves it; the work for each intent runs one intent at a
 * time on a worker thread. Each step records its progress in a persisted status, which static
 * helpers can read from any ContextWrapper, and reports its outcome by broadcast. A successful
 * load stores its result in a static current playlist, and later expand and save requests read
 * that playlist, so a load or a setCurrentPlaylist call must come before them. A cancel intent is
 * caught in onStartCommand on the main thread and flags the service, the store and the builder;
 * the worker checks those flags once its step returns.
 */
package com.prisanix.abdelhamid.kichk;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71569_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the persisted status; readStatus and
     * setStatus both use it, so a status the service writes is visible to callers that only have a
     * context.
     */
    private static final String AUDIO71569_PREFERENCES = "com.prisanix.abdelhamid.kichk.Audio71569.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Intent actions handled by onHandleIntent; the cancel action is acted on in onStartCommand
     * instead.
     */
    private static final String AUDIO71569_ACTION_LOAD = "com.prisanix.abdelhamid.kichk.Audio71569.PlaylistManager.action.LOAD";

    private static final String AUDIO71569_ACTION_EXPAND = "com.prisanix.abdelhamid.kichk.Audio71569.PlaylistManager.action.EXPAND";

    private static final String AUDIO71569_ACTION_SAVE = "com.prisanix.abdelhamid.kichk.Audio71569.PlaylistManager.action.SAVE";

    private static final String AUDIO71569_ACTION_CANCEL = "com.prisanix.abdelhamid.kichk.Audio71569.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent back to callers; the error broadcast always carries the status name
     * under PLAYLIST_STATUS_KEY.
     */
    private static final String AUDIO71569_PLAYLIST_SAVED_BROADCAST = "com.prisanix.abdelhamid.kichk.Audio71569.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String AUDIO71569_PLAYLIST_LOADED_BROADCAST = "com.prisanix.abdelhamid.kichk.Audio71569.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String AUDIO71569_PLAYLIST_NOT_LOADED_BROADCAST = "com.prisanix.abdelhamid.kichk.Audio71569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String AUDIO71569_PLAYLIST_EXPANDED_BROADCAST = "com.prisanix.abdelhamid.kichk.Audio71569.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String AUDIO71569_PLAYLIST_ERROR_BROADCAST = "com.prisanix.abdelhamid.kichk.Audio71569.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used in both directions: load requests supply the file key and max age, and
     * expand requests supply the resource ids and save flag. Broadcasts carry the file key, the
     * playlist id and the status.
     */
    private static final String LOADED_FILENAME_KEY = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILENAME";
    private static final String EXPANDED_PLAYLIST_ID_KEY = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.PLAYLIST_ID";
    private static final String LOADED_MAX_AGE_KEY = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXPANDED_FILES_XML_ARRAY_RES_ID_KEY = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXPANDED_TITLES_XML_ARRAY_RES_ID_KEY = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXPANDED_DESCRIPTIONS_XML_ARRAY_RES_ID_KEY = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXPANDED_TRACK_TYPES_XML_ARRAY_RES_ID_KEY = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_KEY = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_STATUS_KEY = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.STATUS";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS = 1000L * 60L * 60L * 24L; // 24 hours

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, and onDestroy checks it so that it does not cancel a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store and builder of the job in progress are volatile because onStartCommand and onDestroy
     * read them on the main thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder expander;

    /**
     * Set when a cancel intent arrives and never reset here, so every later load on the same
     * instance reports CANCELLED_LOADING and every later expansion stops before building.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances of this class in the process; a successful load or expansion sets
     * it, and expand and save requests read it.
     */
    private static Playlist currentPlaylist;


    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Audio71569_PlaylistManager() {
        super("Audio71569_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist stored under the key only when the load succeeded and the playlist is
     * not too old; every other outcome returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String playlistFileNameKey,
                                  long maxAgeMilliseconds) {
        Playlist loadedPlaylist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // The clock is read before the load, so the time spent loading is not added to the
                // age.
                long now = System.currentTimeMillis();
                store.load(this, playlistFileNameKey);
                // If the store was cancelled, status stays LOADING and
                // null is returned.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example with the default limit: a playlist saved 25 hours ago has an age of
                    // 90,000,000 ms, which exceeds 86,400,000, so STALE is set and null is
                    // returned.
                    long age = (now - store.timestamp);
                    // A zero or negative limit turns the age check off; a negative age, meaning
                    // the stored timestamp is later than now, also counts as stale.
                    if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException and is caught first, so a missing file
                // gets its own NOT_FOUND status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }


    /**
     * Reads the loading status. The status applies to every instance of this class in a given context
     *
     * @param contextWrapper used for restoring the shared preferences
     * @return the loading status read
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet, for example before any intent
        // has been handled.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(AUDIO71569_PREFERENCES, ContextWrapper.MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
            // valueOf needs the exact name of a constant; setStatus stores name(), so the values
            // it writes read back unchanged.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Callers can use this to supply the playlist that a later expand or save request acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist under the key and broadcasts PLAYLIST_SAVED. If the playlist or key is
     * missing, or the write throws, it sets ERROR_SAVING and broadcasts an error carrying the key.
     */
    private void savePlaylist(Playlist playlist, String playlistFileNameKey) {
        if (playlist == null || playlistFileNameKey == null || "".equals(playlistFileNameKey)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileNameKey,null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the store points any cancel at the save, but onDestroy leaves it alone
            // while the status is SAVING.
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, playlistFileNameKey);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast carries only the file key, not the playlist.
                    final Intent playlistSaved = new Intent();
                    playlistSaved.setAction(AUDIO71569_PLAYLIST_SAVED_BROADCAST);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(LOADED_FILENAME_KEY, playlistFileNameKey);
                    sendBroadcast(playlistSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileNameKey,null);
                }
            }
        }
    }


    /**
     * Saves the loading status to the shared preferences. The status applies to every instance
     * of this class in a given context
     *
     * @param playlistStatus the loading status to save
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is set first, so a broadcast built right after this call carries the new
        // status even if the preferences cannot be written.
        status = playlistStatus;
        final SharedPreferences preferences = getSharedPreferences(AUDIO71569_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, playlistStatus.name());
                // commit writes synchronously, so readStatus called after this method returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Builds the error broadcast from the current status, so callers must call setStatus first for
     * it to carry the right reason; a null key or id is left out of the extras.
     */
    private void broadcastError(String playlistFileNameKey, String expandedPlaylistIdKey) {
        final Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(AUDIO71569_PLAYLIST_ERROR_BROADCAST);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(PLAYLIST_STATUS_KEY, status.name());
        if (playlistFileNameKey != null) {
            errorBroadcastIntent.putExtra(LOADED_FILENAME_KEY, playlistFileNameKey);
        }
        if (expandedPlaylistIdKey != null) {
            errorBroadcastIntent.putExtra(EXPANDED_PLAYLIST_ID_KEY, expandedPlaylistIdKey);
        }
        sendBroadcast(errorBroadcastIntent);
    }

    /**
     * Returns true if loading status is expanding, false otherwise
     *
     * @param contextWrapper used for restoring the shared preferences
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if loading status is loading or expanding, false otherwise
     *
     * @param contextWrapper used for restoring the shared preferences
     * @return true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // Decided from the persisted status alone, so it reflects the last setStatus call by any
        // instance, not whether a worker is actually busy.
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if loading status is saving or expanding, false otherwise
     *
     * @param contextWrapper used for restoring the shared preferences
     * @return true if saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        // SAVING counts here, so this is true from the start of a save request until SAVED or
        // ERROR_SAVING is written.
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * When the service is destroyed, marks a pending or running load and a pending or running
     * expansion as cancelled, but skips the store while the status is SAVING so that a save in
     * progress is not interrupted.
     */
    @Override
    public void onDestroy() {
        // Cancel any running operations

        // Cancel a pending or running load, but never an ongoing save
        if ((status == PlaylistStatus.SAVING) || (store == null)) {
            // Do nothing
        } else if (store.isPending() || store.isRunning()) {
            store.state = JobState.CANCELLED;
        }

        // Cancel a pending or running expansion
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action; an intent
     * with any other action, or none, does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (AUDIO71569_ACTION_LOAD.equals(action)) {
                // LOADING is written before any check, so isLoadingOrExpanding turns true as soon
                // as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileNameKey = intent.getStringExtra(LOADED_FILENAME_KEY);
                // If the max-age extra is absent the limit is 24 hours; a value of 0 or less
                // disables the age check in loadPlaylist.
                final long maxAgeMilliseconds = intent.getLongExtra(LOADED_MAX_AGE_KEY,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS);

                // A missing or empty key ends the request with ERROR_LOADING; when the key was
                // null the error broadcast has no file key extra.
                if (playlistFileNameKey == null || "".equals(playlistFileNameKey)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileNameKey,null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(playlistFileNameKey, maxAgeMilliseconds);

                    // Cancelled by the service, the store or the expander? Then report the cancellation
                    if (cancelled
                            || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Any of the three cancel signals overrides the load result, even a
                        // playlist that loaded fine, which is then neither made current nor
                        // broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileNameKey,null);

                        // Not cancelled? Then broadcast playlist loaded / failed to load message
                    } else {
                        // A null result covers STALE, NOT_FOUND and ERROR_LOADING. It also covers
                        // a store that reported failure without throwing, which leaves the status
                        // at LOADING. The broadcast passes that status on so receivers can tell
                        // these cases apart.
                        if (loadedPlaylist == null) {
                            final Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction(AUDIO71569_PLAYLIST_NOT_LOADED_BROADCAST);
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoaded.putExtra(PLAYLIST_STATUS_KEY, status.name());
                            playlistNotLoaded.putExtra(LOADED_FILENAME_KEY, playlistFileNameKey);
                            sendBroadcast(playlistNotLoaded);
                        } else {
                            if (loadedPlaylist != null) {
                                final Intent playlistDataFilled = new Intent();
                                playlistDataFilled.setAction(AUDIO71569_PLAYLIST_LOADED_BROADCAST);
                                playlistDataFilled.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist when the broadcast
                                // arrives sees it.
                                Audio71569_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                                playlistDataFilled.putExtra(LOADED_FILENAME_KEY, playlistFileNameKey);
                                sendBroadcast(playlistDataFilled);
                            }
                        }
                    }
                }
            } else if (AUDIO71569_ACTION_EXPAND.equals(action)) {
                // An expansion always starts from the current playlist, so a load or
                // setCurrentPlaylist must have run first.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlistToExpand = Audio71569_PlaylistManager.getCurrentPlaylist();

                if (playlistToExpand != null) {
                    final String expandedPlaylistIdKey = playlistToExpand.getId();
                    Playlist expandedPlaylist = null;

                    // A resource id extra that is missing from the intent reads as 0.
                    final int idOfArrayOfFilesResourceIdInInput = intent.getIntExtra(EXPANDED_FILES_XML_ARRAY_RES_ID_KEY, 0); // 0 = no resource
                    final int idOfArrayOfTitlesResourceIdInInput = intent.getIntExtra(EXPANDED_TITLES_XML_ARRAY_RES_ID_KEY, 0); // 0 = no resource
                    final int idOfArrayOfDescriptionsResourceIdInInput = intent.getIntExtra(EXPANDED_DESCRIPTIONS_XML_ARRAY_RES_ID_KEY, 0);
                    final int idOfArrayOfTrackTypesResourceIdInInput = intent.getIntExtra(EXPANDED_TRACK_TYPES_XML_ARRAY_RES_ID_KEY, 0);
                    final String playlistFileNameKey = intent.getStringExtra(LOADED_FILENAME_KEY);

                    // The flag needs the save extra to be true and a file key that is not empty. A
                    // null key still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING after the expansion has been broadcast.
                    final boolean saveAfterExpanding = (!"".equals(playlistFileNameKey)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false));

                    // The flag is checked only once, before building; a cancel that arrives later
                    // reaches the builder through expander.cancel in onStartCommand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getId());
                        // Nothing was built, so the checks below have nothing more to report.
                        return;
                    } else {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The builder is stored in the field before building, so a cancel
                            // intent or onDestroy that arrives meanwhile can reach it.
                            expander = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getDirectory());
                            if (expander != null) {
                                // Four parallel string arrays, holding files, titles, descriptions
                                // and track types, are passed to tracks in that order.
                                final String[] arrayOfFilesInRawInput = resources.getStringArray(idOfArrayOfFilesResourceIdInInput);
                                final String[] arrayOfTitlesInRawInput = resources.getStringArray(idOfArrayOfTitlesResourceIdInInput);
                                final String[] arrayOfDescriptionsInRawInput = resources.getStringArray(idOfArrayOfDescriptionsResourceIdInInput);
                                final String[] arrayOfTrackTypesInRawInput = resources.getStringArray(idOfArrayOfTrackTypesResourceIdInInput);
                                // Description, language, category and timestamp are copied from
                                // the current playlist; only the tracks come from the resources.
                                expandedPlaylist = expander.description(playlistToExpand.getDescription())
                                        .language(playlistToExpand.getLanguage())
                                        .category(playlistToExpand.getCategory())
                                        .timestamp(playlistToExpand.getTimestamp())
                                        .tracks(arrayOfFilesInRawInput,
                                                arrayOfTitlesInRawInput,
                                                arrayOfDescriptionsInRawInput,
                                                arrayOfTrackTypesInRawInput)
                                        .build();
                            }
                        }
                    }

                    // Report cancellation, failure or the expanded playlist
                    if ((expander != null) && expander.isCancelled()) {
                        // A cancelled builder overrides any result, so a playlist built after the
                        // cancel is discarded and the current playlist stays as it was.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistIdKey);
                    } else if (expandedPlaylist == null) {
                        // Also reached when getResources returned null and nothing was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistIdKey);
                    } else {
                        // EXPANDED is written before the optional save, which then moves the
                        // status to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            final Intent playlistDataExpanded = new Intent();
                            playlistDataExpanded.setAction(AUDIO71569_PLAYLIST_EXPANDED_BROADCAST);
                            playlistDataExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later save
                            // request writes the expanded version.
                            Audio71569_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            playlistDataExpanded.putExtra(EXPANDED_PLAYLIST_ID_KEY, expandedPlaylist.getId());
                            sendBroadcast(playlistDataExpanded);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFileNameKey);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a file key nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (AUDIO71569_ACTION_SAVE.equals(action)) {
                // Saves the current playlist under the key from the intent; a null current
                // playlist or a missing key ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist loadedPlaylist = Audio71569_PlaylistManager.getCurrentPlaylist();
                final String playlistFileNameKey = intent.getStringExtra(LOADED_FILENAME_KEY);
                savePlaylist(loadedPlaylist, playlistFileNameKey); // takes care of broadcasting its outcome
            } else if (AUDIO71569_ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent, rather than waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && AUDIO71569_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                // Unlike onDestroy, this marks the store cancelled even during a save.
                store.state = JobState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which then calls onDestroy.
            stopSelf();
        }

        // The intent is still handed to IntentService; if onHandleIntent receives it, the cancel
        // branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
