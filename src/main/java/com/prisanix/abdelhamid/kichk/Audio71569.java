/*
 * An Audio71570 screen that supplies its own name, manager class, layout, background and track
 * arrays to the base constructor. It replaces only the seek-bar and dialog-cancel listeners, so
 * the other helpers are whatever Audio71570 sets. Status checks and the current playlist are read
 * from Audio71569_PlaylistManager.
 */
package com.prisanix.abdelhamid.kichk;

import android.widget.ScrollView;

/** Audio71570 with its own playlist, playlist manager and helpers. */
public class Audio71569 extends Audio71570 {
    public Audio71569() {
        super("Audio71569", Audio71569_PlaylistManager.class, R.layout.audio_list_row_audio71569,
                R.drawable.audio71569_background_image, R.array.Audio71569_track_files,
                R.array.Audio71569_track_titles, R.array.Audio71569_track_descriptions,
                R.array.Audio71569_track_types);
        // These are assigned after super returns, so any value Audio71570's constructor left in
        // them is overwritten.
        seekListener = new Audio71569_SeekBarListener(this);
        cancelListener = new Audio71569_CancelTaskOnCancelListener(this);
    }

    @Override
    Runnable newScrollRunnable(ScrollView scrollView) {
        // Each call builds a new runnable bound to this activity and the given view.
        return new Audio71569_ScrollToPositionRunnable(this, scrollView);
    }

    @Override
    PlaylistStatus readStatus() {
        return Audio71569_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isExpanding() {
        return Audio71569_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio71569_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audio71569_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The get and set methods work on state kept by the manager class, not by this activity.
        return Audio71569_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71569_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
