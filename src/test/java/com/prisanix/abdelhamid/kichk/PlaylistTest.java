/*
 * Checks two playlist rules under Robolectric: which resource-defined playlists count as
 * expandable, and how shuffle order moves through the tracks. The playlist helper builds an
 * in-memory list of asset tracks, so the shuffle test needs no app resources.
 */
package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules the screens and the playlist managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyAPlaylistWithAFeedIsExpandable() {
        // The Audio71563 playlist must be expandable and the Audio71564 playlist must not, based
        // on their type and file arrays.
        assertTrue(Playlist.isExpandable(app, R.array.Audio71563_track_types, R.array.Audio71563_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio71564_track_types, R.array.Audio71564_track_files));
    }

    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "ASSET";
        }
        // The same file names are passed for all three string arrays, and every track's type is
        // "ASSET".
        return new PlaylistBuilder("Test/list", "Test").setTracks(files, files, files, types).build();
    }

    @Test
    public void shuffleOrderPlaysEachTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist(8);
        playlist.setCurrentIndex(5);
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        // The shuffle starts with the current index at 5, and the checks below need that track to
        // come first.
        playlist.shuffle();

        Set<Integer> played = new HashSet<Integer>();
        // Eight manual advances over eight tracks must visit eight different indexes and then wrap
        // back to 5.
        for (int i = 0; i < 8; i++) {
            played.add(playlist.getCurrentIndex());
            playlist.advance(AdvanceType.MANUAL);
        }
        assertEquals(8, played.size());
        assertEquals(5, playlist.getCurrentIndex());
        // Stepping back from 5 and then forward must return to 5, and the step back must land on
        // some other track.
        playlist.previous();
        int last = playlist.getCurrentIndex();
        playlist.advance(AdvanceType.MANUAL);
        assertEquals(5, playlist.getCurrentIndex());
        assertTrue(last != 5);
    }
}
