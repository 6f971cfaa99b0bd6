package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
    static final File WWW = new File("stubs/servers/www");
    private MediaServer media;
    private StreamServer stream;

    AppHost() throws IOException {
        try {
            media = new MediaServer(MediaServer.DEFAULT_PORT, WWW);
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
     * Serves folder on the feeds' port in place of what was served there, as a changed or (null)
     * unreachable feed server would.
     */
    void serve(File folder) throws IOException {
        stopMedia();
        if (folder != null) {
            media = new MediaServer(MediaServer.DEFAULT_PORT, folder);
        }
    }

    /** A copy of the stand-in's folder whose feed is changed as given, deleted when the run ends. */
    static File changedFeed(UnaryOperator<String> change) throws IOException {
        File folder = Files.createTempDirectory("www").toFile();
        folder.deleteOnExit();
        for (File file : WWW.listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath()).toFile().deleteOnExit();
        }
        File feed = new File(folder, "feed.xml");
        Files.write(feed.toPath(), change.apply(new String(Files.readAllBytes(feed.toPath()), "UTF-8")).getBytes("UTF-8"));
        return folder;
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

    /** Opens the screen from the launcher's row that names it, as open(row) does. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> open(Class<T> screen) throws ClassNotFoundException {
        String[] rows = app.getResources().getStringArray(R.array.playlist_screens);
        return (ActivityController<T>) open(Arrays.asList(rows).indexOf(screen.getSimpleName()));
    }

    /** The options menu as the screen's action bar holds it. */
    static Menu optionsMenu(Activity screen) {
        List<View> views = new ArrayList<View>();
        views.add(screen.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ActionMenuView) {
                return ((ActionMenuView) view).getMenu();
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        return null;
    }

    /** The rows' titles as the list shows them. */
    static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1))
                    .getText().toString());
        }
        return titles;
    }

    /**
     * The data source of an asset, known by its offset from now on, as each open of an asset gives
     * another descriptor.
     */
    static DataSource asset(Context context, String path) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = context.getAssets().openFd(path);
        try {
            return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            asset.close();
        }
    }

    /** The title of the media set as the default sound of that type; null when none is set. */
    static String soundTitle(Context context, int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        if (sound == null) {
            return null;
        }
        Cursor row = context.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE},
                null, null, null);
        try {
            assertTrue(sound.toString(), row.moveToFirst());
            return row.getString(0);
        } finally {
            row.close();
        }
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

    private void stopMedia() {
        if (media != null) {
            media.stop();
            media = null;
        }
    }

    /** Stops what the host serves, each server once, and what of it had started when it failed. */
    @Override
    public void close() {
        stopMedia();
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }
}
