package com.prisanix.abdelhamid.kichk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's host under Robolectric, as the system and the outside world would be: it serves the
 * feeds, files and live stream the track arrays name from the stand-ins, gives every data source
 * some media, binds AudioService for the screens and runs each service a screen starts.
 */
final class AppHost implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    /** Started services the host does not run (AudioCacheService, FileDownloader ...). */
    final List<Intent> notRun = new ArrayList<Intent>();
    private MediaServer media;
    private StreamServer stream;

    AppHost() throws IOException {
        try {
            media = new MediaServer(MediaServer.DEFAULT_PORT, new File("stubs/servers/www"));
            stream = new StreamServer(StreamServer.DEFAULT_PORT, "Kichk live", 128, 32);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
            audio = Robolectric.buildService(AudioService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    audio.get().onBind(new Intent()));
        } catch (IOException | RuntimeException | Error e) {
            close();
            throw e;
        }
    }

    /**
     * Opens the launcher, taps its row as a person would and lets the screen that opens settle;
     * null when the row opens nothing.
     */
    ActivityController<? extends Activity> open(int row) throws ClassNotFoundException {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        run(0);
        return screen;
    }

    /** Lets time pass on the main looper and runs every service started meanwhile. */
    void run(long millis) throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                notRun.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
    }

    /** Stops what the host serves, each server once, and what of it had started when it failed. */
    @Override
    public void close() {
        if (media != null) {
            media.stop();
            media = null;
        }
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }
}
