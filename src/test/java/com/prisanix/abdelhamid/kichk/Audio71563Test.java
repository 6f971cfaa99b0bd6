/*
 * Drives the Audio71563 screen end to end under Robolectric, as a person would use it. Each test
 * opens it through AppHost from the launcher, then acts on its buttons, list rows, context menu
 * and options menu. After each action the test runs the main looper and any services started, so
 * AudioService and SetRingtoneService really answer. Results are checked on the screen's views, on
 * AudioService's state, and in toasts, preferences and the system's default sounds. setUp must run
 * before open(), because the asset's data source and the storage state have to be set before the
 * screen reads them.
 */
package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio71563 screen as the app opens it: the launcher's first row, then the screen's own
 * controls, with AppHost as the system and the outside world around it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio71563Test {
    /**
     * The episode URLs as the feed names them; tests key remote metadata by them and expect them
     * at the end of shared text.
     */
    private static final String EPISODE1 = "http://localhost:8765/episode1.wav";
    private static final String EPISODE2 = "http://localhost:8765/episode2.wav";

    private AppHost host;
    private Application app;
    /**
     * Obtained before the screen opens, so that metadata added under it matches the descriptor the
     * screen later gives the metadata retriever for the same asset.
     */
    private DataSource chime;
    private ActivityController<Audio71563> controller;
    private Audio71563 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        chime = AppHost.asset(app, "Audio71563/chime.wav");
        // Storage is mounted by default so that setting a sound can proceed; one test unmounts it
        // to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Stops the feed and stream servers so the next test can bind the same ports.
        host.close();
    }

    /** Opens the screen from the launcher's first row and lets it get its playlist. */
    private void open() throws Exception {
        controller = host.open(Audio71563.class);
        screen = controller.get();
    }

    private void run(long millis) throws Exception {
        host.run(millis);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // The 100 ms also runs any service command the click started, such as the play or next
        // request to AudioService.
        run(100);
    }

    private void tap(int row) throws Exception {
        ListView list = screen.getListView();
        // getChildAt counts visible children, so row equals the adapter position only while the
        // list is scrolled to the top, as it is right after opening.
        list.performItemClick(list.getChildAt(row), row, row);
        run(100);
    }

    /** The options menu the action bar holds. */
    private Menu menu() {
        return AppHost.optionsMenu(screen);
    }

    private void select(int itemId) throws Exception {
        menu().performIdentifierAction(itemId, 0);
        run(100);
    }

    /** Long-presses a row; the context menu shows as a dialog. */
    private AlertDialog contextMenu(int row) {
        screen.getListView().getChildAt(row).performLongClick();
        // Idling lets the long press build and show the dialog before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pick(AlertDialog contextMenu, String label) throws Exception {
        ListView entries = contextMenu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their shown label; an unknown label fails the test with the
            // AssertionError below rather than silently doing nothing.
            if (label.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                run(100);
                return;
            }
        }
        throw new AssertionError("no context entry " + label);
    }

    private void contextAction(int row, String label) throws Exception {
        pick(contextMenu(row), label);
    }

    /** Lets the track info lookup the screen started finish; returns the dialog then shown. */
    private View trackInfoDialog() throws Exception {
        // The lookup runs off the main thread, so the test waits up to 20 seconds for it; run(0)
        // then lets its result reach the screen on the main looper.
        if (screen.trackInfoLoadTask != null) {
            ((AsyncTask<?, ?, ?>) screen.trackInfoLoadTask).get(20, TimeUnit.SECONDS);
        }
        run(0);
        // Once the dialog is up, the screen must have cleared the row it was looking up.
        assertNull(screen.trackInfoItem);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private List<String> rows() {
        return AppHost.rows(screen.getListView());
    }

    private int iconOf(int id) {
        // The resource id the indicator's drawable was created from, compared against the expected
        // R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String pref(String key) {
        // Shuffle and repeat modes are stored as enum names in the preferences file named after
        // AudioActivity; null means the key was never written.
        return app.getSharedPreferences("com.prisanix.abdelhamid.kichk.AudioActivity", 0).getString(key, null);
    }

    private String sound(int type) {
        return AppHost.soundTitle(app, type);
    }

    /** The stand-in's feed without its first episode. */
    private static File withoutFirstEpisode() throws Exception {
        // (?s) lets the dot match across line breaks and the lazy .*? stops at the first </item>,
        // so only the first episode is removed.
        return AppHost.changedFeed(feed -> feed.replaceFirst("(?s)<item>.*?</item>", ""));
    }

    @Test
    public void expandsItsFeedOnOpenAndOnRefresh() throws Exception {
        open();
        // Row 0 is the bundled asset, rows 1 and 2 come from the served feed, and row 3 is the
        // live stream.
        assertEquals(Arrays.asList("Chime", "Episode 1", "Episode 2", "Live radio"), rows());

        // The spinner stands in for the refresh item until the manager has expanded the feed again.
        host.serve(withoutFirstEpisode());
        menu().performIdentifierAction(R.id.refresh, 0);
        // Only the looper is idled here, without running the started services, so the refresh is
        // still pending and the spinner must show.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        run(0);
        assertNull(menu().findItem(R.id.refresh).getActionView());
        assertEquals(Arrays.asList("Chime", "Episode 2", "Live radio"), rows());

        // A feed that cannot be read ends the spinner and leaves the list as it was.
        host.serve(null);
        select(R.id.refresh);
        assertNull(menu().findItem(R.id.refresh).getActionView());
        // After the unreadable feed the list keeps the three rows from the previous refresh.
        assertEquals(3, screen.getListView().getAdapter().getCount());
    }

    @Test
    public void tappingARowPlaysItThenPausePlayAndStop() throws Exception {
        open();
        tap(1);
        assertEquals(PlaybackState.Playing, host.audio.get().getState());
        assertEquals("Episode 1", shown(R.id.track_title));
        // AppHost gives every source a 3000 ms length, which formats as 3000 / 1000 = 3 seconds,
        // that is "0:03".
        assertEquals("0:03", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // One second of playback gives 1000 / 1000 = 1 second, shown as "0:01".
        run(1000);
        assertEquals("0:01", shown(R.id.time_current));

        // Paused, the elapsed time blinks.
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, host.audio.get().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The click already advanced 100 ms, so after 500 more the first blink step, due 500 ms
        // after pausing, has run once; the next is not due until 1000 ms.
        run(ProgressIndicator.BLINK_INTERVAL_MS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(PlaybackState.Playing, host.audio.get().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        select(R.id.stop);
        assertEquals(PlaybackState.Stopped, host.audio.get().getState());
        // Stopping clears the title but leaves the screen open, with the play button shown again.
        assertEquals("", shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextPreviousAndSeek() throws Exception {
        open();
        // Next from Chime (row 0) goes to Episode 1 (row 1), and previous returns to Chime.
        tap(0);
        click(R.id.next);
        assertEquals("Episode 1", host.audio.get().getCurrentItem().getTitle());
        assertEquals("Episode 1", shown(R.id.track_title));
        click(R.id.prev);
        assertEquals("Chime", host.audio.get().getCurrentItem().getTitle());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, so the screen treats the change as a seek by the user; 1500 ms shows
        // as 1500 / 1000 = 1 second, "0:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        run(0);
        assertEquals(1500, host.audio.get().getPosition());
        assertEquals("0:01", shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheSubmenus() throws Exception {
        open();
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, iconOf(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, iconOf(R.id.indicator_shuffle));
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per
        // click, as the three toasts show.
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, iconOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_all, iconOf(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        click(R.id.indicator_repeat_box);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", pref("REPEAT_MODE"));

        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(R.drawable.ic_indicator_shuffle_on, iconOf(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, iconOf(R.id.indicator_repeat));
        // The menu is rebuilt so that its checked items show the modes the submenu items just set.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetSurvivesRecreation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open();
        contextAction(0, "Track info");
        View info = trackInfoDialog();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals("A short chime", text(info, R.id.description_text));
        // The chime carries no album tag, so the album heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());

        // The platform shows a managed dialog again after recreation; the shadow of showDialog keeps
        // no such record, so the test asks for it as the platform would.
        controller.recreate();
        screen = controller.get();
        run(0);
        screen.showDialog(2);
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.artist_text));
        // The recreated screen still shows all four rows.
        assertEquals(4, screen.getListView().getAdapter().getCount());
    }

    @Test
    public void trackInfoOfARemoteFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(EPISODE2, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season one");
        open();
        contextAction(2, "Track info");
        View info = trackInfoDialog();
        assertEquals("Episode 2", text(info, R.id.title_text));
        assertEquals("Season one", text(info, R.id.album_text));
        assertEquals("The second episode.", text(info, R.id.description_text));
        // Server figures are hidden for a row that is not the live stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamRowShowsItsServerAndIsNoRingtone() throws Exception {
        open();
        contextAction(3, "Track info");
        View info = trackInfoDialog();
        // The screen joins lines with the platform line separator, so the expected text uses the
        // same one.
        String nl = System.getProperty("line.separator");
        assertEquals("Live radio" + nl + nl + "Kichk live", text(info, R.id.title_text));
        // These figures come from AppHost's stream server, which is set up with the name "Kichk
        // live", a bitrate of 128 and a maximum of 32 listeners.
        assertEquals("Status: online" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl
                + "Max listeners: 32" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));

        contextAction(3, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
        // The refusal leaves no default ringtone at all.
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setsARowAsRingtoneNotificationAndAlarmSoundButNotWithoutStorage() throws Exception {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextAction(0, "Set as alarm sound");
        // Without mounted storage the screen refuses with a toast, and no alarm sound is set.
        assertEquals("No external storage to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_ALARM));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each action starts SetRingtoneService, which host.run runs in full before the next
        // action, so all three defaults end up pointing at a copy of the chime.
        contextAction(0, "Set as ringtone");
        contextAction(0, "Set as notification sound");
        contextAction(0, "Set as alarm sound");
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            assertEquals("Chime", sound(type));
        }
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        open();
        contextAction(1, "Share");
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Sharing a row from the context menu adds the episode's feed details in parentheses.
        assertEquals("Listening to Episode 1 (Kichk Test Podcast, host@localhost (Test Host), 2014) " + EPISODE1,
                shared.getStringExtra(Intent.EXTRA_TEXT));

        tap(2);
        select(R.id.share);
        shared = shadowOf(screen).getNextStartedActivity();
        // The Share menu item shares what is playing, here row 2, with only its title and URL.
        assertEquals("Listening to Episode 2 " + EPISODE2, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackAndAbout() throws Exception {
        open();
        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        tap(2);
        screen.getListView().setSelection(0);
        int toasts = ShadowToast.shownToastCount();
        select(R.id.goto_current_track);
        assertEquals(2, screen.getListView().getSelectedItemPosition());
        // An unchanged toast count shows that jumping to the playing row raised no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());

        // The About item opens dialog 0 through ThemeUtils.handleOptionsItem.
        select(R.id.menu_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Version 1.0", text(about.getWindow().getDecorView(), R.id.app_version));
    }

    @Test
    public void refusesWithoutAPlaylistOrWhenTheRowsItemIsGone() throws Exception {
        // The feed's server is down when the screen first opens.
        host.serve(null);
        open();
        click(R.id.next);
        // With no feed read at open, the next button only answers with a toast.
        assertEquals("No playlist.", ShadowToast.getTextOfLatestToast());

        // The feed loses an episode while a row's context menu is open.
        host.serve(AppHost.WWW);
        select(R.id.refresh);
        AlertDialog entries = contextMenu(3);
        host.serve(withoutFirstEpisode());
        select(R.id.refresh);
        // The menu stays open on row 3 while the refresh leaves only three rows, so row 3 no
        // longer exists.
        assertEquals(3, screen.getListView().getAdapter().getCount());
        pick(entries, "Share");
        assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
        // The stale choice shows a toast and starts no share activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
