/*
 * Sets up Audio71570 for one track set by passing a name, its playlist manager class, a row
 * layout, a background and four resource arrays to the base constructor. Each status and playlist
 * query goes to static methods of Audio71572_PlaylistManager. The service connection and stream
 * info callback are their own classes, bound to this subtype.
 */
package com.prisanix.abdelhamid.kichk;

/** Audio71570 with its own playlist, playlist manager and helpers. */
public class Audio71572 extends Audio71570 {
    public Audio71572() {
        super("Audio71572", Audio71572_PlaylistManager.class, R.layout.audio_list_row_audio71572,
                R.drawable.audio71572_background_image, R.array.Audio71572_track_files,
                R.array.Audio71572_track_titles, R.array.Audio71572_track_descriptions,
                R.array.Audio71572_track_types);
        // Set after super returns, so this Audio71572 connection is what playerConnection holds
        // once construction ends.
        playerConnection = new Audio71572_AudioServiceConnection(this);
    }

    @Override
    MetadataListener newStreamInfoCallback(AudioItem item) {
        return new Audio71572_StreamInfoCallback(this, item);
    }

    @Override
    PlaylistStatus readStatus() {
        return Audio71572_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isExpanding() {
        return Audio71572_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio71572_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audio71572_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The current playlist is read and set through static manager methods, not kept on this
     * instance.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio71572_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71572_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
