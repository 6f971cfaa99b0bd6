/*
 * Drives the Audio71564 activity under Robolectric and checks it against the AudioService instance
 * held by AppHost, the stored playback modes, toasts and dialogs. setUp creates the host and takes
 * the service but leaves the screen closed, so a test can seed preferences, metadata or another
 * playlist before calling open(). The action helpers tap, click and menu each end with deliver(),
 * which lets started services run and the player reach its next state before any assertion. The
 * helpers all act on the field screen, so each open() moves every later call onto the newly opened
 * activity.
 */
package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio71564 screen as the app opens it, from the launcher's second row, under AppHost: its
 * tracks served by the stand-ins, AudioService bound to it and the services it starts run.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio71564Test {
    /**
     * Row 1's track; tests match it against the player's current item, key retriever metadata by
     * it and expect it at the end of that row's share text.
     */
    private static final String EPISODE = "http://localhost:8765/episode1.wav";

    /**
     * Owns the application, the service and every activity opened in a test; tearDown closes it.
     */
    private AppHost host;
    private Application app;
    /**
     * Taken once in setUp; the assertSame on the playlist shows the screen talks to this same
     * object.
     */
    private AudioService service;
    /**
     * Stays null until open() and is replaced by each call to it.
     */
    private Audio71564 screen;

    @Before
    public void setUp() throws Exception {
        // No screen is opened here, so setup that must come before the screen starts can run
        // inside each test.
        host = new AppHost();
        app = host.app;
        service = host.audio.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void open() throws Exception {
        screen = host.open(Audio71564.class).get();
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs the messages that fall due;
        // idle(0) runs only what is already due, such as a result posted by a background task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the services started so far and lets the player get ready. */
    private void deliver() throws Exception {
        // Every UI action helper ends here, so assertions see the state after a 100 ms run.
        host.run(100);
    }

    private void tap(int row) throws Exception {
        ListView list = screen.getListView();
        // getChildAt counts on-screen children, so row equals the list position only while the
        // list is scrolled to its top; position and id are both passed as row.
        list.performItemClick(list.getChildAt(row), row, row);
        deliver();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void menu(int id) throws Exception {
        // Sends the item to the activity as if picked from its options menu.
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Yields the drawable resource the image was created from, so it compares directly with
        // R.drawable constants.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private String pref(String key) {
        // Modes are stored under this preferences name as enum names, such as "SHUFFLE"; a missing
        // key gives null.
        return app.getSharedPreferences("com.prisanix.abdelhamid.kichk.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /** The titles of row's context menu, long-pressing it. */
    private List<String> contextMenu(int row) {
        ListView list = screen.getListView();
        // Robolectric shows the context menu as an AlertDialog, which is why it is read back as
        // the latest dialog.
        list.showContextMenuForChild(list.getChildAt(row));
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    /** Chooses title from row's context menu. */
    private void contextItem(int row, String title) {
        int index = contextMenu(row).indexOf(title);
        // The title is the failure message, so a menu lacking the entry names it.
        assertTrue(title, index != -1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    /** Waits for the track info lookup and returns the dialog it opens. */
    private AlertDialog trackInfo(int row) throws Exception {
        contextItem(row, "Track info");
        // The progress dialog is up while the lookup runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ((AsyncTask<?, ?, ?>) screen.infoTask).get(20, TimeUnit.SECONDS);
        // Lets the lookup's posted result reach the main thread, which swaps the progress dialog
        // for the info dialog.
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private boolean bold(int row) {
        TextView title = (TextView) screen.getListView().getChildAt(row).findViewById(android.R.id.text1);
        // getTypeface() may return null for the default face; the BOLD bit marks the current
        // track's row.
        return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void listShowsThePlaylistWithTheStoredModesAndHandsItToThePlayer() throws Exception {
        // Written before open() so the screen reads them at start; commit() writes synchronously.
        app.getSharedPreferences("com.prisanix.abdelhamid.kichk.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        open();

        ListView list = screen.getListView();
        // Three rows: an asset, a remote file and a live stream, checked in that order below.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Chime", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("A remote file", ((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("Live radio", ((TextView) list.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());
        // The service holds the screen's own playlist object, not a copy.
        assertSame(screen.playlist, service.getPlaylist());
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        open();
        // Row 1 is the remote episode, three seconds long, shown as "0:03".
        tap(1);

        assertTrue(service.isPlaying());
        assertEquals(EPISODE, service.getCurrentItem().getUri());
        assertEquals("Episode 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(view(R.id.seekbar).isEnabled());
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(bold(1));
    }

    @Test
    public void pauseBlinksThePausedTimeAndPlayResumes() throws Exception {
        open();
        tap(0);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // While paused the current time blinks: 500 ms hidden, 500 ms shown, then hidden again.
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getCurrentItem().getTitle());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // A full second after resuming the time is still shown, so the blinking has stopped.
        idle(1000);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayer() throws Exception {
        open();
        tap(0);

        // From row 0, next moves to row 1 and the bold highlight follows the player.
        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Episode 1", text(R.id.track_title));
        assertTrue(bold(1));

        click(R.id.prev);
        assertTrue(service.isPlaying());
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(bold(0));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        tap(1);

        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertEquals(3000, bar.getMax());
        // Calls the listener directly with fromUser true, as a drag would; the bar's max of 3000
        // is the track length in milliseconds.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        idle(0);

        // At least 2000, because playback may advance past the seek target before the check.
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheSubmenus() throws Exception {
        open();

        // Each indicator click changes the mode, shows a toast, stores the enum name and passes
        // the mode to the service.
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));

        // The first click on the repeat indicator gives ONE_TRACK.
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));

        // The submenu items set a mode directly rather than stepping through the cycle.
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylist().getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));

        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
    }

    @Test
    public void stopFromTheOptionsMenu() throws Exception {
        open();
        tap(0);

        // Stopping resets the time to "0:00", clears the title and brings the play button back.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        // The DataSource built by AppHost for the asset path is the key the retriever shadow
        // matches, so the tags apply to the asset the screen reads.
        DataSource chime = AppHost.asset(app, "Audio71564/chime.wav");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell ringers");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // A remote file's metadata is keyed by its URI string.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test podcast");
        open();

        AlertDialog dialog = trackInfo(0);
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("Bell ringers", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        // Fields with no value are hidden rather than shown empty; the chime has no album.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short chime", text(dialog, R.id.description_text));
        // Dismissing with the positive button clears the screen's flag for a shown info dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(screen.showingTrackInfo);

        // Robolectric prepares a managed dialog only when it creates it, so each lookup gets a
        // freshly opened screen.
        open();
        dialog = trackInfo(1);
        assertEquals("Episode 1", text(dialog, R.id.title_text));
        assertEquals("Test podcast", text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        open();
        dialog = trackInfo(2);
        String separator = System.getProperty("line.separator");
        // A live stream's title joins its name and the server's stream name with a blank line,
        // using the platform line separator.
        assertEquals("Live radio" + separator + separator + "Kichk live", text(dialog, R.id.title_text));
        assertEquals("Status: online" + separator + "Listeners: 0 (0 unique)" + separator + "Peak listeners: 0"
                + separator + "Max listeners: 32" + separator + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        // The pending item is cleared once its dialog has been shown.
        assertNull(screen.pendingInfoItem);
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsLetsGoOfTheBinding() {
        // Each screen is stopped without the looper running, so the service connection is never
        // delivered; the check is that stop still unbinds.
        for (Class<? extends Activity> type : Arrays.asList(Audio71563.class, Audio71564.class, Audio71566.class)) {
            Robolectric.buildActivity(type).create().start().stop();
            assertTrue(type.getSimpleName(), shadowOf(app).getBoundServiceConnections().isEmpty());
        }
    }

    @Test
    public void cancellingTheTrackInfoWhileItLoadsShowsNothing() throws Exception {
        // The lookup waits its turn until the test lets it run.
        List<Runnable> waiting = new ArrayList<Runnable>();
        // The lookup's runnable is only queued, so the task stays pending while the loading dialog
        // is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        open();
        contextItem(1, "Track info");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) screen.infoTask;

        // Cancelling the loading dialog cancels the task and clears both of the screen's lookup
        // fields.
        loading.cancel();
        idle(0);
        assertFalse(loading.isShowing());
        assertTrue(task.isCancelled());
        assertNull(screen.infoTask);
        assertNull(screen.pendingInfoItem);

        // Running the queued lookups afterwards shows that a late result opens no dialog.
        for (Runnable lookup : waiting) {
            lookup.run();
        }
        idle(0);
        assertFalse(screen.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private String sound(int type) {
        return AppHost.soundTitle(app, type);
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSoundAndTheRefusals() throws Exception {
        open();

        // External storage is not mounted yet, so the screen refuses with a toast.
        contextItem(0, "Set as notification sound");
        assertEquals("No external storage to set the notification sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage now mounted, the live stream is still refused for being a stream.
        contextItem(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        deliver();
        // Both sounds stay unset after the services have run.
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(sound(RingtoneManager.TYPE_ALARM));

        contextItem(0, "Set as alarm sound");
        contextItem(1, "Set as ringtone");
        contextItem(0, "Set as notification sound");
        // The choices are read back only after deliver(), which runs what they started.
        deliver();
        assertEquals("Chime", sound(RingtoneManager.TYPE_ALARM));
        assertEquals("Chime", sound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Episode 1", sound(RingtoneManager.TYPE_RINGTONE));

        // With no phone radio the ringtone entry is not offered at all.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(0).contains("Set as ringtone"));
    }

    @Test
    public void shareARowAndTheShareAction() throws Exception {
        open();

        // A row's share text names the title and, for this remote file, its URI.
        contextItem(1, "Share");
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Episode 1 " + EPISODE, shared.getStringExtra(Intent.EXTRA_TEXT));

        tap(0);
        // The options menu shares the current track; for the asset the text carries no URI.
        menu(R.id.share);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Chime", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackAndAbout() throws Exception {
        open();

        menu(R.id.goto_current_track);
        // With nothing playing, the screen only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        tap(2);
        // Scrolling back to the top makes the jump to row 2 observable.
        screen.getListView().setSelection(0);
        int toasts = ShadowToast.shownToastCount();
        menu(R.id.goto_current_track);
        assertEquals(2, screen.getListView().getSelectedItemPosition());
        // An unchanged toast count shows success is silent.
        assertEquals(toasts, ShadowToast.shownToastCount());

        menu(R.id.menu_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("About Kichk", shadowOf(about).getTitle().toString());
    }

    @Test
    public void openingItWhileAnotherScreensPlaylistPlaysKeepsItsOwn() throws Exception {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        // A one-track playlist under another id, started through the service's play action with a
        // track index, as another screen would.
        tracks.add(new AudioItem("chime.wav", "Other chime", "", Media.ASSET, null, null, null));
        Playlist other = new Playlist("Audio71563/playlist_other", "Audio71564", tracks, 0);
        service.setPlaylist(other);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.prisanix.abdelhamid.kichk.extra.TRACK_INDEX", 0);
        app.startService(play);
        deliver();
        assertTrue(service.isPlaying());

        // Opening the screen must not take over the playing playlist: the service keeps the other
        // one while the screen keeps its own three rows, a disabled seek bar and the play button.
        open();
        assertSame(other, service.getPlaylist());
        assertEquals("Audio71564/playlist_496800_503402_71564", screen.playlist.getId());
        assertEquals(3, screen.getListView().getAdapter().getCount());
        assertFalse(view(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // Next only moves this list's highlight; the other playlist keeps playing.
        click(R.id.next);
        assertTrue(bold(0));
        assertTrue(service.isPlaying());
        assertEquals("Other chime", service.getCurrentItem().getTitle());
    }
}
