package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio71563 screen as the app opens it: the launcher's first row, then the screen's own
 * controls. The test is the host: it runs the services the screen starts, binds AudioService for
 * it, serves the podcast feed from MediaServer and registers the media each data source holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio71563Test {
    private static final String EPISODE1 = "http://localhost:8765/episode1.wav";
    private static final String EPISODE2 = "http://localhost:8765/episode2.wav";

    private Application app;
    private MediaServer server;
    private ServiceController<AudioService> audio;
    private ActivityController<Audio71563> controller;
    private Audio71563 screen;
    private final List<Intent> ringtoneRequests = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MediaServer(MediaServer.DEFAULT_PORT, new File("stubs/servers/www"));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor chime = app.getAssets().openFd("Audio71563/chime.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(),
                chime.getLength()), new ShadowMediaPlayer.MediaInfo(2000, 10));
        chime.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE1), new ShadowMediaPlayer.MediaInfo(3000, 10));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE2), new ShadowMediaPlayer.MediaInfo(4000, 10));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        server.stop();
        DataSource.reset();
    }

    /** Opens the screen from the launcher's first row and lets it load its playlist. */
    private void open() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        controller = Robolectric.buildActivity(Audio71563.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        run(0);
    }

    /** Lets time pass on the main looper and runs every service the screen started meanwhile. */
    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            String service = intent.getComponent().getClassName();
            if (service.equals(Audio71563_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio71563_PlaylistManager.class, intent).create().handleIntent();
            } else if (service.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else {
                ringtoneRequests.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
    }

    private String rowTitle(int position) {
        ListView list = screen.getListView();
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1))
                .getText().toString();
    }

    @Test
    public void listShowsTheExpandedPlaylist() {
        open();

        ListView list = screen.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Chime", rowTitle(0));
        assertEquals("Episode 1", rowTitle(1));
        assertEquals("Episode 2", rowTitle(2));
    }
}
