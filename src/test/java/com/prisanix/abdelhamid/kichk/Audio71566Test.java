/*
 * Drives the Audio71566 activity under Robolectric, addressing list rows by their titles, with
 * external storage mounted before the screen opens. The ActivityController is kept so tests can
 * recreate the screen or take it through pause, stop and destroy, after which screen must be
 * fetched again. Each action helper ends with settle(200), which runs the host for that long so
 * services, the player and posted UI updates catch up before assertions. Checks cover the list
 * built from its feed, refresh, playback controls, shuffle and repeat, track info, system sounds,
 * sharing, going to the current track, the about dialog and recreation.
 */
package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio71566 screen as the app starts it: the launcher's row, then the screen's own controls,
 * with AppHost as the system and the outside world around it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio71566Test {
    /**
     * The remote episode's URI, used as a metadata key and expected at the end of its share text.
     */
    private static final String EPISODE1 = "http://localhost:8765/episode1.wav";

    private AppHost host;
    private Application app;
    /**
     * Needed for recreate() and lifecycle steps.
     */
    private ActivityController<Audio71566> controller;
    private Audio71566 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        // Mounted so setting a sound succeeds by default; the refusal test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = host.open(Audio71566.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void settle(long millis) throws Exception {
        // settle(0) runs only what is already due without advancing time.
        host.run(millis);
    }

    private List<String> rows() {
        return AppHost.rows(screen.getListView());
    }

    private void tap(String title) throws Exception {
        ListView list = screen.getListView();
        // Rows are found by title; a missing title gives -1.
        int position = rows().indexOf(title);
        // Asks the adapter for a fresh row view rather than the on-screen child, so it works for
        // rows scrolled out of view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(200);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle(200);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Menu optionsMenu() {
        return AppHost.optionsMenu(screen);
    }

    private void choose(int id) throws Exception {
        // Runs the item's action as a tap on it would, with flags 0.
        optionsMenu().performIdentifierAction(id, 0);
        settle(200);
    }

    /** Long-presses the row and picks the entry of its context menu if offered; the entries offered. */
    private List<String> contextMenu(String title, String entry) throws Exception {
        ListView list = screen.getListView();
        // getChildAt counts on-screen rows, so the list position is offset by the first visible
        // position.
        list.getChildAt(rows().indexOf(title) - list.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        List<String> offered = new ArrayList<String>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            offered.add(entries.getAdapter().getItem(i).toString());
        }
        int position = offered.indexOf(entry);
        // An entry not offered dismisses the menu so it doesn't stay as the latest dialog; callers
        // test absence through the returned list.
        if (position != -1) {
            entries.performItemClick(entries.getAdapter().getView(position, null, entries), position, position);
        } else {
            menu.dismiss();
        }
        settle(200);
        return offered;
    }

    @Test
    public void listShowsThePlaylistExpandedFromItsFeed() throws Exception {
        // Feed order: two episodes, the live radio, then the chime asset.
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Live radio", "Chime"), rows());
    }

    @Test
    public void refreshExpandsTheChangedFeedWithTheSpinnerMeanwhile() throws Exception {
        // The host now serves a feed with the second episode retitled, so only a real refetch can
        // change the rows.
        host.serve(AppHost.changedFeed(
                feed -> feed.replace("<title>Episode 2</title>", "<title>Episode 2, revised</title>")));
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        optionsMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item carries an action view, the spinner, until the refresh finishes; it is
        // checked before any settle.
        assertNotNull(refresh.getActionView());

        settle(0);
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("Episode 1", "Episode 2, revised", "Live radio", "Chime"), rows());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        tap("Chime");

        assertEquals(PlaybackState.Playing, host.audio.get().getState());
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // One second of playback reads "0:01".
        settle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseThenPlay() throws Exception {
        tap("Episode 1");
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, host.audio.get().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // One blink interval after pausing, the time is hidden.
        settle(ProgressIndicator.BLINK_INTERVAL_MS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(PlaybackState.Playing, host.audio.get().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Playing again shows the time at once.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void nextAndPrevious() throws Exception {
        tap("Episode 1");
        click(R.id.next);
        assertEquals("Episode 2", host.audio.get().getCurrentItem().getTitle());
        assertEquals("Episode 2", text(R.id.track_title));

        click(R.id.prev);
        assertEquals("Episode 1", host.audio.get().getCurrentItem().getTitle());
        assertEquals("Episode 1", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tap("Episode 1");
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        // fromUser true marks the change as a drag.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        settle(0);

        // settle(0) advances no clock, so the position is exactly the seek target.
        assertEquals(2000, host.audio.get().getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicators() throws Exception {
        // Mode 0 is MODE_PRIVATE; this is the same preferences name the screen stores modes under.
        SharedPreferences modes = screen.getSharedPreferences("com.prisanix.abdelhamid.kichk.AudioActivity", 0);
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(PlaylistMode.SHUFFLE, host.audio.get().getPlaylistMode());
        // A second click turns shuffle off.
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));

        // The three arrays are indexed together: from the start, clicks cycle ONE_TRACK,
        // ALL_TRACKS, then OFF, each with its toast, icon and stored name.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all,
                R.drawable.ic_indicator_repeat_off};
        RepeatMode[] repeats = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], icon(R.id.indicator_repeat));
            assertEquals(repeats[i].name(), modes.getString("REPEAT_MODE", null));
            assertEquals(repeats[i], host.audio.get().getRepeatMode());
        }
    }

    @Test
    public void refreshWithShuffleOnDrawsAPlayOrder() throws Exception {
        click(R.id.indicator_shuffle_box);
        // A drawn order is the list's own by chance once in 24 refreshes, so ten of them all give it
        // only when nothing is drawn.
        boolean drawn = false;
        for (int i = 0; i < 10 && !drawn; i++) {
            choose(R.id.refresh);
            // {0, 1, 2, 3} is the list's own order of its four rows.
            drawn = !Arrays.equals(new int[] {0, 1, 2, 3}, screen.playlist.getOrder());
        }
        // The mode stays SHUFFLE across refreshes.
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        assertTrue(drawn);
    }

    @Test
    public void shuffleAndRepeatFromTheSubmenus() throws Exception {
        choose(R.id.shuffle_mode_on);
        choose(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
        assertEquals(PlaylistMode.SHUFFLE, host.audio.get().getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());

        // Rebuilding the menu makes its checked items reflect the modes now in force.
        screen.invalidateOptionsMenu();
        settle(0);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void stopFromTheOptionsMenu() throws Exception {
        tap("Chime");
        // Stopping clears the title and resets the time, leaving the play button.
        choose(R.id.stop);

        assertEquals(PlaybackState.Stopped, host.audio.get().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    /** Waits for the screen's track info lookup and returns the dialog it then shows. */
    private AlertDialog trackInfo(String title) throws Exception {
        contextMenu(title, "Track info");
        // The wait is skipped when no task is recorded; settle(0) then runs whatever result is
        // already posted.
        if (screen.trackInfoTask != null) {
            ((AsyncTask<?, ?, ?>) screen.trackInfoTask).get(20, TimeUnit.SECONDS);
        }
        settle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so assertNull checks that it is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // Each lookup opens a fresh screen: Robolectric's showDialog prepares a managed dialog only
    // when it first creates it, where Android prepares it on every show.
    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndDescription() throws Exception {
        // The DataSource for this screen's asset is the key the retriever shadow matches.
        DataSource asset = AppHost.asset(app, "Audio71566/chime.wav");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");

        AlertDialog info = trackInfo("Chime");
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.artist_text));
        assertEquals("2013", text(info, R.id.year_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A short chime", text(info, R.id.description_text));
        // The pending item is cleared once the dialog is shown.
        assertNull(screen.gettingTrackInfoItem);

        // Recreated while a lookup waits, the screen restores its progress dialog before its
        // playlist is loaded again; it then shows what the item itself holds.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        contextMenu("Chime", "Track info");
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        settle(0);
        info = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the lookup never run, no tags are read, so the artist stays hidden.
        assertEquals("Chime", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("A short chime", text(info, R.id.description_text));
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Live radio", "Chime"), rows());
    }

    @Test
    public void trackInfoOfARemoteFile() throws Exception {
        // The remote file's album is keyed by its URI.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");

        AlertDialog info = trackInfo("Episode 1");
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals("Season 1", text(info, R.id.album_text));
        assertEquals("The first episode.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamFromItsServer() throws Exception {
        AlertDialog info = trackInfo("Live radio");
        // A live stream's title adds the server's stream name after a blank line; its server
        // details fill the other field.
        assertEquals("Live radio\n\nKichk live", text(info, R.id.title_text));
        assertEquals("Status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("A live stream", text(info, R.id.description_text));
    }

    private String sound(int type) {
        return AppHost.soundTitle(app, type);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        // Each choice settles 200 ms before the next.
        contextMenu("Chime", "Set as ringtone");
        contextMenu("Chime", "Set as notification sound");
        contextMenu("Chime", "Set as alarm sound");

        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            assertEquals("Chime", sound(type));
        }
    }

    @Test
    public void setAsSoundRefusesALiveStreamNoStorageAndARingtoneWithoutTelephony() throws Exception {
        // A live stream is refused even with storage mounted.
        contextMenu("Live radio", "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));

        // Unmounting storage makes the asset fail too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu("Chime", "Set as alarm sound");
        assertEquals("No external storage to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_ALARM));

        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The ringtone entry is asked for, so it would be chosen if offered; the returned list
        // shows it is not.
        assertFalse(contextMenu("Chime", "Set as ringtone").contains("Set as ringtone"));
    }

    @Test
    public void shareOfARowAndTheShareAction() throws Exception {
        contextMenu("Episode 1", "Share");
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // A feed episode's share text adds its podcast, author and year in parentheses, then its
        // URI.
        assertEquals("Listening to Episode 1 (Kichk Test Podcast, host@localhost (Test Host), 2014) " + EPISODE1,
                shared.getStringExtra(Intent.EXTRA_TEXT));

        tap("Chime");
        choose(R.id.share);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The played asset is shared by title alone.
        assertEquals("Listening to Chime", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void goToCurrentTrackShowsItsRow() throws Exception {
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        tap("Chime");
        // Scrolling to the top, then letting layout run, makes the later jump observable.
        screen.getListView().setSelection(0);
        settle(0);
        int toasts = ShadowToast.shownToastCount();
        choose(R.id.goto_current_track);
        // The selection lands on Chime's row, with no toast.
        assertEquals(rows().indexOf("Chime"), screen.getListView().getSelectedItemPosition());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void anotherScreensChimeIsItsOwnTrack() throws Exception {
        tap("Chime");
        // The first screen is fully torn down before another screen opens with its own chime.
        controller.pause().stop().destroy();
        Audio71570 other = host.open(Audio71570.class).get();
        ListView list = other.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle(200);

        assertEquals(PlaybackState.Playing, host.audio.get().getState());
        // The service plays the other screen's item object, not this screen's chime.
        assertSame(other.playlist.getItem(0), host.audio.get().getCurrentItem());
    }

    @Test
    public void aboutShowsTheAppVersion() throws Exception {
        choose(R.id.menu_about);
        // The about dialog shows the app version in its own field.
        assertEquals("Version 1.0", text(ShadowDialog.getLatestDialog(), R.id.app_version));
    }

    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void comesBackAfterRecreationWithItsListPosition() throws Exception {
        // Scrolled so row 2 is first visible; recreation must keep that position.
        screen.getListView().setSelection(2);
        settle(0);

        controller.recreate();
        screen = controller.get();
        // Lets the new screen reload its list and restore the position.
        settle(0);
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Live radio", "Chime"), rows());
        assertEquals(2, screen.getListView().getFirstVisiblePosition());
    }
}
