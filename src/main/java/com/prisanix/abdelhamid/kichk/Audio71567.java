/*
 * Sets up an Audio71570 screen with this screen's resources and helpers. The constructor passes
 * this screen's name, manager class, row layout, background and track arrays to Audio71570, then
 * installs its own helpers. The overrides send every playlist-manager query to
 * Audio71567_PlaylistManager's class-level methods.
 */
package com.prisanix.abdelhamid.kichk;

/**
 * Audio71566's screen for its own playlist: Audio71570, which does Audio71566's jobs, with this
 * screen's playlist manager and its helpers, which are Audio71566's under the names it uses.
 */
public class Audio71567 extends Audio71570 {
    public Audio71567() {
        super("Audio71567", Audio71567_PlaylistManager.class, R.layout.audio_list_row_audio71567,
                R.drawable.audio71567_background_image, R.array.Audio71567_track_files,
                R.array.Audio71567_track_titles, R.array.Audio71567_track_descriptions,
                R.array.Audio71567_track_types);
        // These assignments run after super returns, so they overwrite whatever Audio71570's
        // constructor put in these fields.
        progressIndicator = new ProgressIndicator(new Audio71567_BlinkRunnable(this));
        playerConnection = new Audio71567_AudioServiceConnection(this);
        // On connect, this connection loads "Audio71567_cache.dat", so this screen gets a cache
        // file of its own.
        cacheConnection = new Audio71567_CacheServiceConnection(this);
        // Audio71567_ProgressUpdater reposts whatever seekUpdater holds, so this field must keep
        // referring to the updater.
        seekUpdater = new Audio71567_ProgressUpdater(this);
    }

    @Override
    MetadataListener newStreamInfoCallback(AudioItem item) {
        // Each call returns a new callback tied to one item, so a result fills the dialog for the
        // item it was requested for.
        return new Audio71567_StreamInfoCallback(this, item);
    }

    @Override
    PlaylistStatus readStatus() {
        return Audio71567_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isExpanding() {
        return Audio71567_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio71567_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audio71567_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The playlist lives on the manager class, not on this instance, and is read with no context.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio71567_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71567_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
