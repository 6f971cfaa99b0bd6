/*
 * Tests the audio cache service against a local MediaServer that serves a temporary folder. Each
 * test sends an action intent straight to the service's onStartCommand. Robolectric only records
 * the services that call starts, so the test pulls the next recorded intent and runs that
 * IntentService itself. Results come back as broadcasts that a receiver registered in setUp
 * collects, and await pumps the main looper until the wanted one appears. The binder gives direct
 * access to cache entries, so cacheFile can build a finished entry without a download.
 */
package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Drives AudioCacheService through its intents and its ServiceBinder against MediaServer; the test
 * plays the system's part by running the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name, as in P +
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.prisanix.abdelhamid.kichk.";

    /**
     * JUnit creates this folder before each test and deletes it afterwards; the server serves its
     * files.
     */
    @Rule
    public TemporaryFolder www = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver got, in arrival order; await scans it and downloadError empties
     * it between calls.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * 64 KiB of content, so a downloaded or cached file can be compared byte for byte.
     */
    private final byte[] track = new byte[64 * 1024];
    private MediaServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted before the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(track);
        Files.write(new File(www.getRoot(), "track.mp3").toPath(), track);
        // A non-audio file, which the download must refuse by its content type.
        Files.write(new File(www.getRoot(), "page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        // url() reads the real port back with getPort, so URLs never use the value passed here.
        server = new MediaServer(0, www.getRoot());
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Created but not started; each test delivers its intents through start().
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadWritesTheFileToItsTargetPath() throws Exception {
        String uri = url("track.mp3");
        start(service, "DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);
        Intent downloaded = await("DOWNLOADED");
        // DOWNLOADING must be the first broadcast of the test, sent before the completion.
        assertEquals(P + "AudioCache.broadcast.DOWNLOADING", received.get(0).getAction());
        assertArrayEquals(track, Files.readAllBytes(new File(downloaded.getStringExtra(P + "extra.TO_PATH")).toPath()));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void downloadOfACachedFileAnswersAlreadyInCache() throws Exception {
        String uri = url("track.mp3");
        String path = cacheFile(uri);
        start(service, "DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // A cached uri is answered straight away, so no FileDownloader intent is queued.
        assertNull(shadowOf(app).getNextStartedService());

        // Asked to overwrite, it downloads the file again in place of the cached one.
        Files.write(new File(path).toPath(), new byte[1]);
        // The second argument asks to overwrite, which brings the download path back even though
        // the entry is cached.
        bound().download(uri, true, false);
        runNext(FileDownloader.class);
        assertEquals(path, await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The one-byte placeholder has been replaced by the full track at the same path.
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void refusedTypeAndMissingFileAnswerErrorWithTheMessage() throws Exception {
        // Each downloadError call clears the earlier broadcasts, so the second ERROR cannot be
        // confused with the first.
        assertEquals("Unacceptable content type text/html", downloadError(url("page.html")));
        assertEquals("HTTP 404 Not Found", downloadError(url("missing.mp3")));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String uri = url("slow/track.mp3");
        start(service, "DOWNLOAD", "FROM_URI", uri);
        // The FileDownloader intent the service queued; here the service is built by hand, not
        // through runNext, so it can run on another thread.
        final Intent download = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // Its worker thread, as IntentService would run it.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.onHandleIntent(download);
            }
        });
        worker.start();
        // await keeps idling the main looper while the worker runs; DOWNLOADING shows that the
        // transfer began.
        await("DOWNLOADING");
        // Cancelling queues a second intent aimed at FileDownloader.
        bound().cancelDownload(uri);
        // It is delivered to the same downloader's onStartCommand, with startId 2, while
        // onHandleIntent is still busy on the worker.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // join returns after 10 s even if the worker is still running; the assertions below then
        // fail instead of the test hanging.
        worker.join(10000);
        // Delivers whatever the worker posted to the main looper before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getTargetPath(uri)).exists());
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        String uri = url("track.mp3");
        String path = cacheFile(uri);
        start(service, "DELETE", "FROM_URI", uri);
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveCacheThenLoadCacheGivesTheSameEntries() throws Exception {
        // One complete entry and one queued entry with progress 1500, so both a finished and an
        // unfinished state go through the file.
        cacheFile(url("track.mp3"));
        bound().setStatus(url("queued.mp3"), CacheState.QUEUED);
        bound().setProgress(url("queued.mp3"), 1500);
        start(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        runNext(AudioCacheSaver.class);
        assertEquals("test_cache.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));

        // A second, fresh service instance whose cache can only come from the saved file.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        start(restarted, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        runNext(AudioCacheLoader.class);
        assertEquals("test_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        // The two caches are compared in their JSON form.
        assertEquals(((AudioCacheMap) service.cache).toJson(), ((AudioCacheMap) restarted.cache).toJson());
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getPort() + "/" + name;
    }

    /**
     * Reaches the service through onBind and ServiceBinder, as a bound client would.
     */
    private AudioCacheService bound() {
        return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent())).getService();
    }

    /** Makes uri a complete cache entry through the binder, as a finished download leaves it. */
    private String cacheFile(String uri) throws Exception {
        String path = bound().createTargetPath(uri);
        // The target directory may not exist yet, so it is created before the write.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), track);
        bound().setFilePath(uri, path);
        bound().setComplete(uri, true);
        return path;
    }

    /**
     * Calls onStartCommand directly with startId 1, with a single string extra under P + "extra.".
     */
    private void start(AudioCacheService target, String action, String extra, String value) {
        target.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /**
     * Takes the next recorded service start, checks that it targets the expected class, and runs
     * handleIntent synchronously on the test thread.
     */
    private void runNext(Class<? extends IntentService> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(type, intent).create().handleIntent();
    }

    /**
     * Checks what every failed download must leave behind: an ERROR naming the uri, status ERROR
     * and no file at the target path.
     */
    private String downloadError(String uri) throws Exception {
        received.clear();
        start(service, "DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);
        Intent error = await("ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(new File(service.getTargetPath(uri)).exists());
        return error.getStringExtra(P + "extra.ERROR_MESSAGE");
    }

    /** Runs the main looper until the AudioCache broadcast arrives. */
    private Intent await(String broadcast) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s. Each round idles the main looper so that
        // queued broadcasts reach the receiver. The first match in arrival order wins.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received)
                if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast))
                    return intent;
            Thread.sleep(10);
        }
        // Fails the test after about 10 s with no matching broadcast.
        throw new AssertionError("no " + broadcast);
    }
}
