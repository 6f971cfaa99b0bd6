package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The screens Audio71567, Audio71569, Audio71570 and Audio71572 as the app opens them, from their
 * launcher row. The test is the host: it runs the services a screen starts, binds AudioService for
 * it, serves the feed and the live stream from the local stand-ins and registers the media each
 * data source holds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio71569", Audio71569_PlaylistManager.class, "Chime 71569|Live radio 71569|Episode 1|Episode 2"},
            {"Audio71570", Audio71570_PlaylistManager.class,
                    "Chime 71570|Remote file 71570|Live radio 71570|Episode 1|Episode 2"},
            {"Audio71572", Audio71572_PlaylistManager.class, "Live radio 71572|Chime 71572|Episode 1|Episode 2"},
        });
    }

    private static final String EPISODE1 = "http://localhost:8765/episode1.wav";

    private final String name;
    private final Class<? extends IntentService> manager;
    private final List<String> titles;
    private Application app;
    private MediaServer server;
    private AutoCloseable streamServer;
    private ServiceController<AudioService> audio;
    private ActivityController<? extends Audio71570> controller;
    private Audio71570 screen;
    private final List<Intent> managerRequests = new ArrayList<Intent>();
    private final List<Runnable> background = new ArrayList<Runnable>();

    public PlaylistScreensTest(String name, Class<? extends IntentService> manager, String titles) {
        this.name = name;
        this.manager = manager;
        this.titles = Arrays.asList(titles.split("\\|"));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MediaServer(MediaServer.DEFAULT_PORT, new File("stubs/servers/www"));
        streamServer = (AutoCloseable) Class.forName("StreamServer").getConstructor(int.class, String.class,
                int.class, int.class).newInstance(8766, "Morning, live", 128, 50);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE1), new ShadowMediaPlayer.MediaInfo(5000, 10));
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Host");
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        // Track info lookups run when the test says so.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        streamServer.close();
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }

    /** Opens the screen from its launcher row and lets it load its playlist. */
    private void open() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.playlist_screens)).indexOf(name);
        ListView list = launcher.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Audio71570.class), started).setup();
        screen = controller.get();
        run(0);
    }

    /** Lets time pass on the main looper and runs every service the screen started meanwhile. */
    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(manager.getName())) {
                managerRequests.add(intent);
                Robolectric.buildIntentService(manager, intent).create().handleIntent();
            } else if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
    }

    private List<String> rows() {
        ListView list = screen.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1))
                    .getText().toString());
        }
        return rows;
    }

    /** The position of the row whose title starts with the given text. */
    private int row(String title) {
        for (int i = 0; i < rows().size(); i++) {
            if (rows().get(i).startsWith(title)) {
                return i;
            }
        }
        throw new AssertionError(title);
    }

    private void tap(int position) {
        ListView list = screen.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        run(0);
    }

    /** Chooses the track info entry of a row's context menu. */
    private Dialog trackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void runBackground() {
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsItsOwnPlaylist() throws Exception {
        open();

        assertEquals(titles, rows());
    }

    @Test
    public void tappedRowPlaysAndItsPausedTimeBlinks() throws Exception {
        open();
        tap(row("Episode 1"));
        run(2500);

        assertEquals(PlaybackState.Playing, audio.get().getState());
        assertTrue(screen.seekBar.getProgress() >= 2000);
        assertEquals("0:02", screen.currentTimeView.getText().toString());

        screen.findViewById(R.id.pause).performClick();
        run(0);
        run(ProgressIndicator.BLINK_INTERVAL_MS);
        int first = screen.currentTimeView.getVisibility();
        run(ProgressIndicator.BLINK_INTERVAL_MS);
        assertEquals(PlaybackState.Paused, audio.get().getState());
        assertNotEquals(first, screen.currentTimeView.getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        tap(row("Episode 1"));
        run(100);

        shadowOf(screen.seekBar).getOnSeekBarChangeListener().onProgressChanged(screen.seekBar, 3000, true);
        run(0);

        assertTrue(audio.get().getPosition() >= 3000);
        assertEquals("0:03", screen.currentTimeView.getText().toString());
    }

    @Test
    public void trackInfoOfALiveStreamComesFromItsServer() throws Exception {
        open();
        trackInfo(row("Live radio"));
        runBackground();

        assertTrue(dialogText(R.id.title_text).endsWith("Morning, live"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("128"));
        assertEquals("A live stream", dialogText(R.id.description_text));
    }

    @Test
    public void cancelStopsTheLookupAndTrackInfoOfAFileShowsItsTags() throws Exception {
        open();
        Dialog progress = trackInfo(row("Episode 1"));
        TrackInfoTask cancelled = screen.trackInfoTask;
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        runBackground();
        assertTrue(((AsyncTask<?, ?, ?>) cancelled).isCancelled());
        assertNull(screen.trackInfoTask);
        assertFalse(screen.showingTrackInfo);

        trackInfo(row("Episode 1"));
        runBackground();

        assertTrue(screen.showingTrackInfo);
        assertEquals("Episode 1", dialogText(R.id.title_text));
        assertEquals("Test Host", dialogText(R.id.artist_text));
        assertEquals("The first episode.", dialogText(R.id.description_text));
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedOnRestart() throws Exception {
        open();
        Playlist expanded = screen.playlist;
        managerRequests.clear();

        controller.pause().stop();
        run(0);
        controller.restart().start().resume();
        run(0);

        assertEquals("com.prisanix.abdelhamid.kichk." + name + ".PlaylistManager.action.SAVE",
                managerRequests.get(0).getAction());
        assertEquals("com.prisanix.abdelhamid.kichk." + name + ".PlaylistManager.action.LOAD",
                managerRequests.get(1).getAction());
        assertNotSame(expanded, screen.playlist);
        assertEquals(titles, rows());
    }
}
