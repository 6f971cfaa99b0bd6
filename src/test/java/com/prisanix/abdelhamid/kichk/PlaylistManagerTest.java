/*
 * Tests the SAVE, LOAD, EXPAND and CANCEL jobs of Audio71563_PlaylistManager. Each job intent goes
 * to a Robolectric-built intent service whose handleIntent runs on the test thread; the job's
 * broadcasts are then read from the shadow application. The current playlist is static state on
 * the manager class, so noPlaylist clears it before each test. Files go to the app's files
 * directory. The expand tests need a feed on port 8765: one serves stubs/servers/www through
 * MediaServer, the other uses a JDK HttpServer that sends CANCEL in the middle of the request.
 */
package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Scanner;

/**
 * The jobs of Audio71563_PlaylistManager, started as Audio71563 starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the Audio71563 manager's actions and broadcasts, as in PREFIX +
     * "broadcast.PLAYLIST_SAVED".
     */
    private static final String PREFIX = "com.prisanix.abdelhamid.kichk.Audio71563.PlaylistManager.";
    /**
     * The extra prefix names no screen; the Audio71566 test uses it too.
     */
    private static final String EXTRA = "com.prisanix.abdelhamid.kichk.PlaylistManager.extra.";
    private static final String FILENAME = "Audio71563_playlist.json";
    private static final String ID = "Audio71563/playlist_496800_503402_71563";
    /**
     * Class name stored in the playlist and expected back after a load.
     */
    private static final String OWNER = "com.prisanix.abdelhamid.kichk.Audio71563";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The feed server, when a test starts it. */
    private MediaServer server;

    @Before
    public void noPlaylist() {
        Audio71563_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Only some tests start a server; stopping it frees port 8765 for the next one.
     */
    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    private Intent job(String action) {
        // Explicit intent for the manager component, with action PREFIX + "action." + name.
        return new Intent(PREFIX + "action." + action, null, app, Audio71563_PlaylistManager.class);
    }

    private Intent expand() {
        // Passes the resource ids of the four track arrays and the file name. SAVE_AFTER_EXPANDING
        // is true, so PLAYLIST_SAVED is expected right after PLAYLIST_EXPANDED.
        return job("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio71563_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio71563_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio71563_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio71563_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the job and returns the broadcasts it sent. */
    private List<Intent> run(Intent intent) {
        // The shadow list keeps growing within a test, so broadcasts sent by earlier jobs are
        // counted and left out of the result.
        int before = shadowOf(app).getBroadcastIntents().size();
        Robolectric.buildIntentService(Audio71563_PlaylistManager.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.subList(before, sent.size());
    }

    /**
     * A null status means the broadcast carries no STATUS extra.
     */
    private static void assertBroadcast(Intent broadcast, String name, String status) {
        assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * A playlist with an id and modes but no tracks, as the input that expand fills in.
     */
    private Playlist skeleton() {
        return new PlaylistBuilder(app).setId(ID).setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(PlaylistMode.SEQUENTIAL).setRepeatMode(RepeatMode.OFF)
                .setClassName(OWNER).build();
    }

    private Playlist saved(long creationTime) {
        // Three tracks with the given creation time, shuffled in the order {2, 0, 1}. It is made
        // current and saved, so LOAD has a file to read.
        Playlist playlist = new PlaylistBuilder(app).setId(ID).setCreationTime(creationTime)
                .setTracks(app, R.array.Audio71564_track_files, R.array.Audio71564_track_titles,
                        R.array.Audio71564_track_descriptions, R.array.Audio71564_track_types)
                .setClassName(OWNER).build();
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        playlist.setOrder(new int[] {2, 0, 1});
        Audio71563_PlaylistManager.setCurrentPlaylist(playlist);
        run(job("SAVE").putExtra(EXTRA + "FILENAME", FILENAME));
        return playlist;
    }

    @Test
    public void saveWritesTheCurrentPlaylistStampedWithItsCreationTime() throws Exception {
        // A fixed creation time of 1234 makes the timestamp check exact.
        Playlist playlist = new PlaylistBuilder(app).setId(ID).setCreationTime(1234L)
                .setTracks(app, R.array.Audio71564_track_files, R.array.Audio71564_track_titles,
                        R.array.Audio71564_track_descriptions, R.array.Audio71564_track_types).build();
        Audio71563_PlaylistManager.setCurrentPlaylist(playlist);

        List<Intent> sent = run(job("SAVE").putExtra(EXTRA + "FILENAME", FILENAME));

        assertBroadcast(sent.get(0), "PLAYLIST_SAVED", null);
        assertEquals(FILENAME, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        // The "\A" delimiter matches only the start of the input, so next() returns the whole
        // file.
        JSONObject file = new JSONObject(new Scanner(new FileInputStream(new File(app.getFilesDir(), FILENAME)), "UTF-8")
                .useDelimiter("\\A").next());
        assertEquals(1234L, file.getLong("timestamp"));
        assertEquals(ID, file.getString("id"));
        // The folder matches the part of ID before the slash, not the prefix of the resource
        // arrays.
        assertEquals("Audio71563", file.getString("folder"));
        assertEquals(3, file.getJSONArray("tracks").length());
        // Index 2 is the stream entry.
        assertEquals("http://localhost:8766/stream", file.getJSONArray("tracks").getJSONObject(2).getString("file"));
        assertEquals("STREAM", file.getJSONArray("tracks").getJSONObject(2).getString("type"));
    }

    @Test
    public void loadOfASavedFileHandsOverTheSamePlaylist() {
        // Created now, so the saved file is fresh.
        Playlist playlist = saved(System.currentTimeMillis());

        List<Intent> sent = run(job("LOAD").putExtra(EXTRA + "FILENAME", FILENAME));

        assertBroadcast(sent.get(0), "PLAYLIST_LOADED", null);
        Playlist loaded = Audio71563_PlaylistManager.getCurrentPlaylist();
        // A new object equal to the saved one, not the same instance.
        assertTrue(loaded != playlist && loaded.matches(playlist));
        assertEquals(playlist.getCreationTime(), loaded.getCreationTime());
        assertEquals(OWNER, loaded.getClassName());
        assertEquals(3, loaded.size());
        assertEquals("chime.wav", loaded.getItem(0).getFilename());
        assertTrue(loaded.getItem(0).isAsset() && loaded.getItem(1).isCacheable() && loaded.getItem(2).getMedia().isLiveStream());
        assertArrayEquals(new int[] {2, 0, 1}, loaded.getOrder());
        assertEquals(PlaylistStatus.FRESH, Audio71563_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAMissingDamagedOrStaleFileSaysWhy() throws Exception {
        // A file that does not exist gives NOT_FOUND.
        List<Intent> sent = run(job("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // Mode 0 overwrites the file with truncated, invalid JSON.
        OutputStream damaged = app.openFileOutput(FILENAME, 0);
        damaged.write("{\"timestamp\": tru".getBytes("UTF-8"));
        damaged.close();
        sent = run(job("LOAD").putExtra(EXTRA + "FILENAME", FILENAME));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        // After the failure, the manager no longer reports a load or expand in progress.
        assertFalse(Audio71563_PlaylistManager.isLoadingOrExpanding(app));

        // Well-formed and fresh, but holding no playlist.
        damaged = app.openFileOutput(FILENAME, 0);
        damaged.write(("{\"timestamp\": " + System.currentTimeMillis() + "}").getBytes("UTF-8"));
        damaged.close();
        sent = run(job("LOAD").putExtra(EXTRA + "FILENAME", FILENAME));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");

        // Built two days ago and saved now: the file keeps the creation time, so it is stale.
        saved(System.currentTimeMillis() - 2 * 86400000L);
        sent = run(job("LOAD").putExtra(EXTRA + "FILENAME", FILENAME));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", "STALE");
        // A stale load still names the file it read.
        assertEquals(FILENAME, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void expandReadsTheFeedAndSavesWhenAsked() throws Exception {
        // Port 8765 matches the episode URLs asserted below; the stub folder is found relative to
        // the working directory.
        server = new MediaServer(8765, new File("stubs/servers/www"));
        Audio71563_PlaylistManager.setCurrentPlaylist(skeleton());

        List<Intent> sent = run(expand());

        // Expanded comes first and carries the playlist id; saved comes second.
        assertBroadcast(sent.get(0), "PLAYLIST_EXPANDED", null);
        assertEquals(ID, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(sent.get(1), "PLAYLIST_SAVED", null);
        Playlist expanded = Audio71563_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio71563", expanded.getFolder());
        assertEquals(4, expanded.size());
        assertEquals("chime.wav", expanded.getItem(0).getFilename());
        AudioItem episode = expanded.getItem(1);
        assertEquals("http://localhost:8765/episode1.wav", episode.getFilename());
        assertEquals("Episode 1", episode.getTitle());
        assertEquals("The first episode.", episode.getDescription());
        assertEquals("Kichk Test Podcast", episode.getAlbum());
        assertEquals("host@localhost (Test Host)", episode.getArtist());
        assertEquals("2014", episode.getYear());
        assertEquals("http://localhost:8765/episode2.wav", expanded.getItem(2).getFilename());
        assertTrue(new File(app.getFilesDir(), FILENAME).exists());
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        Playlist initial = skeleton();
        Audio71563_PlaylistManager.setCurrentPlaylist(initial);
        // Built and created but not yet handling, so the feed handler can reach the same instance.
        final IntentServiceController<Audio71563_PlaylistManager> manager
                = Robolectric.buildIntentService(Audio71563_PlaylistManager.class, expand()).create();
        // The feed server sends CANCEL while the manager waits for the feed.
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        // Runs on the HttpServer's thread while handleIntent waits for the feed, delivering CANCEL
        // with startId 2.
        feed.createContext("/", exchange -> {
            manager.get().onStartCommand(job("CANCEL"), 0, 2);
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        feed.start();
        int before = shadowOf(app).getBroadcastIntents().size();
        try {
            // The finally block stops the feed even if handleIntent throws, which frees the port.
            manager.handleIntent();
        } finally {
            feed.stop(0);
        }

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast: no EXPANDED or SAVED follows the cancel.
        assertEquals(before + 1, sent.size());
        assertBroadcast(sent.get(before), "ERROR", "CANCELLED_EXPANDING");
        // The skeleton is still current; a cancelled expand replaces nothing.
        assertSame(initial, Audio71563_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelBeforeAnExpandIsHandledIsReportedOnce() {
        // Audio71566 has its own action prefix but reads extras under the shared EXTRA prefix.
        String prefix = "com.prisanix.abdelhamid.kichk.Audio71566.PlaylistManager.";
        Audio71566_PlaylistManager.setCurrentPlaylist(skeleton());
        IntentServiceController<Audio71566_PlaylistManager> manager = Robolectric.buildIntentService(
                Audio71566_PlaylistManager.class, expand().setAction(prefix + "action.EXPAND")).create();
        // The cancel reaches onStartCommand before the expand is handled.
        manager.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        int before = shadowOf(app).getBroadcastIntents().size();

        manager.handleIntent();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The earlier cancel and the expand together produce a single ERROR.
        assertEquals(before + 1, sent.size());
        assertEquals(prefix + "broadcast.ERROR", sent.get(before).getAction());
        assertEquals("CANCELLED_EXPANDING", sent.get(before).getStringExtra(EXTRA + "STATUS"));
        // The cancelled state is also stored, where readStatus finds it.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio71566_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandWithoutAPlaylistFails() {
        // noPlaylist left no current playlist, so there is nothing to expand.
        List<Intent> sent = run(expand());

        assertBroadcast(sent.get(0), "ERROR", "ERROR_EXPANDING");
    }
}
