/*
 * Runs the same checks against each of four playlist screens, each opened through AppHost from its
 * launcher row. Each parameter row gives a class name and the expected row titles joined by "|",
 * and the constructor splits those titles into a list. setUp registers artist metadata for one
 * episode URL and sends AsyncTask work to the background list, so track info lookups run only when
 * runBackground drains it; tearDown closes the host and resets that executor. Each test calls
 * open() first, then drives the screen with tap, run, the options menu and the context-menu
 * helper, and reads back rows, player state and dialog text.
 */
package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens Audio71567, Audio71569, Audio71570 and Audio71572 as the app opens them, from their
 * launcher row, with AppHost as their host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {
    /**
     * The "{0}" pattern names each run after its screen class, so a failure report shows which
     * screen failed.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio71567", "Episode 1|Episode 2|Live radio 71567|Chime 71567"},
            {"Audio71569", "Chime 71569|Live radio 71569|Episode 1|Episode 2"},
            {"Audio71570", "Chime 71570|Remote file 71570|Live radio 71570|Episode 1|Episode 2"},
            {"Audio71572", "Live radio 71572|Chime 71572|Episode 1|Episode 2"},
        });
    }

    /**
     * This URL is given an artist tag in setUp, so the file lookup in the cancel test can report
     * "Test Host".
     */
    private static final String EPISODE1 = "http://localhost:8765/episode1.wav";

    private final String name;
    /**
     * These are the expected row texts in list order, compared whole against rows().
     */
    private final List<String> titles;
    private AppHost host;
    /**
     * The wildcard is needed because the concrete screen class is chosen at run time from the
     * name.
     */
    private ActivityController<? extends Audio71570> controller;
    private Audio71570 screen;
    /**
     * Runnables that AsyncTask would have run, held in the order they were queued until
     * runBackground runs them.
     */
    private final List<Runnable> background = new ArrayList<Runnable>();

    public PlaylistScreensTest(String name, String titles) {
        this.name = name;
        // The "|" is escaped because split takes a regex, and a bare "|" would split between every
        // character. "Chime 71570|Remote file 71570" gives two titles.
        this.titles = Arrays.asList(titles.split("\\|"));
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Host");
        // Track info lookups run when the test says so.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void tearDown() {
        // The host is closed before the executor is reset, so tasks queued during the test never
        // run afterwards.
        host.close();
        ShadowPausedAsyncTask.reset();
    }

    /** Opens the screen from its launcher row and lets it load its playlist. */
    private void open() throws Exception {
        // The full class name is the package of Audio71570 plus the parameter, for example
        // ...kichk.Audio71569. asSubclass fails with ClassCastException if that class does not
        // extend Audio71570.
        controller = host.open(Class.forName(Audio71570.class.getPackage().getName() + "." + name)
                .asSubclass(Audio71570.class));
        screen = controller.get();
    }

    private void run(long millis) throws Exception {
        host.run(millis);
    }

    private List<String> rows() {
        return AppHost.rows(screen.getListView());
    }

    /** The position of the row whose title starts with the given text. */
    private int row(String title) {
        // rows() is rebuilt on each pass, and the first prefix match wins: "Chime" finds "Chime
        // 71569" at 0 in the Audio71569 list, and "Episode" would find "Episode 1" before "Episode
        // 2".
        for (int i = 0; i < rows().size(); i++) {
            if (rows().get(i).startsWith(title)) {
                return i;
            }
        }
        // The thrown error carries the missing title as its message and fails the test.
        throw new AssertionError(title);
    }

    private void tap(int position) throws Exception {
        ListView list = screen.getListView();
        // The row view comes from the adapter, and the position is also passed as the item id;
        // run(0) then lets the resulting playback work happen before any assertion.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        run(0);
    }

    /** Chooses the track info entry of a row's context menu. */
    private Dialog trackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // The item id is the row position, and group 6 is the group this helper sets to reach the
        // track info entry.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void runBackground() {
        // Tasks run first-in first-out, and any task queued while the loop runs is also drained
        // before it ends.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        // Idling the main looper delivers results that the finished tasks posted back to the UI
        // thread, such as the dialog contents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsItsOwnPlaylist() throws Exception {
        open();

        // Each screen must list its own titles in its own order.
        assertEquals(titles, rows());
    }

    @Test
    public void tappedRowPlaysAndItsPausedTimeBlinks() throws Exception {
        open();
        tap(row("Chime"));
        // After 2500 ms of play the seek bar must be at 2000 or more, and the time label must read
        // "0:02".
        run(2500);

        assertEquals(PlaybackState.Playing, host.audio.get().getState());
        assertTrue(screen.seekBar.getProgress() >= 2000);
        assertEquals("0:02", screen.currentTimeView.getText().toString());

        screen.findViewById(R.id.pause).performClick();
        run(0);
        // The first run(0) handles the pause click. The visibility is then sampled after one blink
        // interval and compared after a second, so the label has to change between the two
        // samples.
        run(ProgressIndicator.BLINK_INTERVAL_MS);
        int first = screen.currentTimeView.getVisibility();
        run(ProgressIndicator.BLINK_INTERVAL_MS);
        assertEquals(PlaybackState.Paused, host.audio.get().getState());
        assertNotEquals(first, screen.currentTimeView.getVisibility());
    }

    @Test
    public void aStoppedTrackStaysStoppedWhenTheScreenComesBack() throws Exception {
        open();
        tap(row("Chime"));
        // Stopping goes through the options menu, as a user would do it, rather than through the
        // player.
        AppHost.optionsMenu(screen).performIdentifierAction(R.id.stop, 0);
        run(0);

        // Home, then back; then Back, then the launcher row.
        controller.pause().stop();
        run(0);
        controller.restart().start().resume();
        run(100);
        assertEquals(PlaybackState.Stopped, host.audio.get().getState());
        // The second check covers a new screen instance after the old one is destroyed, not just
        // the same instance resumed.
        controller.pause().stop().destroy();
        open();
        run(100);
        assertEquals(PlaybackState.Stopped, host.audio.get().getState());
    }

    @Test
    public void goToCurrentTrackShowsItsRow() throws Exception {
        open();
        tap(row("Episode 2"));
        // The list is moved to the top first, so only the menu action can bring the selection back
        // to Episode 2.
        screen.getListView().setSelection(0);
        int toasts = ShadowToast.shownToastCount();
        AppHost.optionsMenu(screen).performIdentifierAction(R.id.goto_current_track, 0);
        run(0);

        assertEquals(row("Episode 2"), screen.getListView().getSelectedItemPosition());
        // An unchanged toast count means the action succeeded without showing any message.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        tap(row("Chime"));
        run(100);

        // Calling the listener directly with fromUser true stands for a drag. The progress value
        // 2000 is then checked against the player position in milliseconds and against the "0:02"
        // label.
        shadowOf(screen.seekBar).getOnSeekBarChangeListener().onProgressChanged(screen.seekBar, 2000, true);
        run(0);

        assertTrue(host.audio.get().getPosition() >= 2000);
        assertEquals("0:02", screen.currentTimeView.getText().toString());
    }

    @Test
    public void trackInfoOfALiveStreamComesFromItsServer() throws Exception {
        open();
        trackInfo(row("Live radio"));
        runBackground();

        // The line separator is read from the platform, so the expected strings match the dialog's
        // line breaks.
        String nl = System.getProperty("line.separator");
        assertEquals(rows().get(row("Live radio")) + nl + nl + "Kichk live", dialogText(R.id.title_text));
        assertEquals("Status: online" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl
                + "Max listeners: 32" + nl + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
        assertEquals("A live stream", dialogText(R.id.description_text));
    }

    @Test
    public void cancelStopsTheLookupAndTrackInfoOfAFileShowsItsTags() throws Exception {
        open();
        Dialog progress = trackInfo(row("Episode 1"));
        // The task is kept here because the screen clears its field once the lookup is cancelled.
        TrackInfoTask cancelled = screen.trackInfoTask;
        progress.cancel();
        // The cancel callbacks are delivered before the queued lookup is run, so that lookup runs
        // against a task already cancelled.
        shadowOf(Looper.getMainLooper()).idle();
        runBackground();
        assertTrue(((AsyncTask<?, ?, ?>) cancelled).isCancelled());
        assertNull(screen.trackInfoTask);
        assertFalse(screen.showingTrackInfo);

        // A second request on the same row must still work after a cancel and then fill the dialog
        // from the file's tags.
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
        // The expected service action is built from the screen's own class name, so each screen
        // has its own manager actions.
        String manager = "com.prisanix.abdelhamid.kichk." + name + ".PlaylistManager.action.";

        controller.pause().stop();
        assertEquals(manager + "SAVE", shadowOf(host.app).peekNextStartedService().getAction());
        run(0);
        controller.restart().start().resume();
        assertEquals(manager + "LOAD", shadowOf(host.app).peekNextStartedService().getAction());
        run(0);

        // After the restart the playlist is a new object, yet the rows still match the expected
        // titles.
        assertNotSame(expanded, screen.playlist);
        assertEquals(titles, rows());
    }
}
