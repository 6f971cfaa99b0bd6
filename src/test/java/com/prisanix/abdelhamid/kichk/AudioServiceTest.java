/*
 * Tests the playback service on Robolectric's ShadowMediaPlayer. setUp registers a duration for
 * each data source, collects broadcasts, builds the Audio71564 playlist from resource arrays,
 * binds with the START action and hands the playlist over. Tests send play and pause actions
 * through start, then move the main looper clock with idle so that simulated playback advances.
 * They check the STATE_CHANGED sequence, the position and the current item. Time moves only inside
 * idle, so a position such as position + 300 can be asserted exactly.
 */
package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioService as the screens do: binds with the START action, hands it a playlist, starts
 * it with its action strings and reads its broadcasts. The test registers the media each data
 * source holds, as the player's host would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Only matched against the media info registered in setUp; no server is started for it in this
     * test.
     */
    private static final String EPISODE = "http://localhost:8765/episode1.wav";
    private static final String STREAM = "http://localhost:8766/stream";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Every broadcast in arrival order; play() clears it once the track is running.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Host setup: what each data source holds (asset 2 s, remote file 3 s, stream cut after 1 s).
        ShadowMediaPlayer.addMediaInfo(AppHost.asset(app, "Audio71564/chime.wav"), new ShadowMediaPlayer.MediaInfo(2000, 10));
        // MediaInfo takes a duration and a preparation delay: here 3000 ms and 50 ms, for the
        // asset 2000 and 10, for the stream 1000 and 100.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(3000, 50));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(1000, 100));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.prisanix.abdelhamid.kichk.broadcast." + action);
        }
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // Asset, remote file and live stream, as the Audio71564 screen builds its playlist.
        playlist = new PlaylistBuilder(app).setId("Audio71564/playlist_test")
                .setTracks(app, R.array.Audio71564_track_files, R.array.Audio71564_track_titles,
                        R.array.Audio71564_track_descriptions, R.array.Audio71564_track_types)
                .build();
        // The same START intent with player type 0 is used both to create the service and to bind
        // it.
        Intent bind = new Intent("com.prisanix.abdelhamid.kichk.audio.action.START");
        bind.putExtra("com.prisanix.abdelhamid.kichk.extra.PLAYER_TYPE", 0);
        // The controller is kept so that start() can deliver later intents through withIntent.
        controller = Robolectric.buildService(AudioService.class, bind).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).getService();
        service.setPlaylist(playlist);
        // syncPlaylist comes after setPlaylist, with the playlist already in place.
        service.syncPlaylist();
    }

    /**
     * Builds an explicit intent for the service class with the track index and player type 0. It
     * delivers the intent with startId 1, then runs only the tasks that are due now.
     */
    private void start(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.TRACK_INDEX", index);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.PLAYER_TYPE", 0);
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    /**
     * Advances the main looper clock by millis and runs every task that falls due. Simulated
     * playback moves only here.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays track index and lets it get ready. */
    private void play(int index) {
        start(service.getPlayAction(), index);
        // 200 ms is more than the longest registered preparation delay (100 ms for the stream), so
        // every track is playing afterwards.
        idle(200);
        // Later assertions see only the broadcasts sent after playback started.
        broadcasts.clear();
    }

    /** The STATE extras of the STATE_CHANGED broadcasts so far. */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".STATE_CHANGED")) {
                // Collected in arrival order, so a list comparison also checks the order of the
                // states.
                states.add(intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest broadcast with that action, or null; callers dereference it, so a missing
     * broadcast fails the test.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.prisanix.abdelhamid.kichk.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsTheChosenAsset() {
        start(service.getPlayAction(), 0);
        // The asset is ready after its 10 ms preparation delay, which gives Preparing and then
        // Playing.
        idle(200);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Chime", last("NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.prisanix.abdelhamid.kichk.extra.NOW_PLAYING_TEXT"));
        assertEquals(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void seeks() {
        play(0);
        service.seekTo(1500);
        // idle(0) delivers the seek without moving the clock, so the position is exactly 1500.
        idle(0);

        assertEquals(1500, last("POSITION_CHANGED").getIntExtra("com.prisanix.abdelhamid.kichk.extra.SEEK_POSITION", 0));
        assertEquals(1500, service.getPosition());
    }

    @Test
    public void pausesAndResumes() {
        play(0);
        start(service.getPauseAction(), 0);
        // While paused for 500 ms the position must not move.
        idle(500);
        int position = service.getPosition();
        start(service.getPlayAction(), 0);
        idle(300);

        assertEquals(Arrays.asList("Paused", "Playing"), states());
        // 300 ms of playing adds exactly 300 to the paused position.
        assertEquals(position + 300, service.getPosition());
    }

    @Test
    public void aTrackPausedWhileItPreparesStartsOnlyOnPlay() {
        start(service.getPlayAction(), 0);
        // The pause arrives while the 10 ms preparation is still pending, because idle(0) does not
        // advance the clock.
        start(service.getPauseAction(), 0);
        idle(200);
        assertEquals(Arrays.asList("Preparing", "Paused"), states());
        assertEquals(0, service.getPosition());

        start(service.getPlayAction(), 0);
        idle(300);
        assertEquals(Arrays.asList("Preparing", "Paused", "Playing"), states());
        // Playback runs only from this play, so 300 ms gives position 300.
        assertEquals(300, service.getPosition());
    }

    @Test
    public void advancesWhenATrackEnds() {
        // Repeat off: the remote file is followed by the stream, and the stream's end stops.
        play(1);
        // Track 1 lasts 3000 ms; the extra 200 ms covers the stream's 100 ms preparation.
        idle(3000 + 200);
        assertEquals(playlist.getItem(2), service.getCurrentItem());
        idle(1000);
        // play() cleared track 1's states, so these are the stream's Preparing and Playing and
        // then Stopped when its 1000 ms end.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());

        // Repeat one track plays the asset again; repeat all goes from the last track to the first.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        play(0);
        // Just past the asset's 2000 ms end plus its 10 ms preparation; the states are those of
        // item 0 starting again.
        idle(2000 + 20);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(playlist.getItem(0), service.getCurrentItem());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        play(2);
        // The stream ends after 1000 ms, and index 2 wraps to index 0.
        idle(1000 + 20);
        assertEquals(playlist.getItem(0), service.getCurrentItem());

        // Shuffle follows the play order.
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        // With this order, item 0 is followed by item 2 rather than item 1.
        playlist.setOrder(new int[] {0, 2, 1});
        play(0);
        idle(2000 + 20);
        assertEquals(playlist.getItem(2), service.getCurrentItem());
    }

    @Test
    public void reportsATrackItCannotPlay() {
        List<AudioItem> items = new ArrayList<AudioItem>();
        // An asset with no media info registered, so the player cannot prepare it.
        items.add(new AudioItem("missing.wav", "Gone", "", Media.ASSET, null, null, null));
        service.setPlaylist(new Playlist("Audio71564/missing", "Audio71564", items, 0));
        start(service.getPlayAction(), 0);

        // Only the clock-free idle inside start ran, so the failure is reported without any time
        // passing.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertEquals("Unable to play Gone.", last("ERROR")
                .getStringExtra("com.prisanix.abdelhamid.kichk.extra.ERROR_MESSAGE"));
    }
}
