/*
 * Drives FileInfoTask and RemoteInfoLoader directly, with this class as their listener, to check
 * cases the screen tests do not reach. The callbacks store their results in two fields, and finish
 * waits for each task and then idles the main looper so those callbacks run before the assertions.
 * The cases are a file with album-artist tags but no artist tag, a live StreamServer with two open
 * listeners, and a port with nothing listening.
 */
package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Rules of the track info lookups that the screen tests do not reach: the tasks started as the
 * screens start them, with this test as their listener.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest implements InfoListener, MetadataListener {
    /**
     * These fields are set only by the callbacks, so a lookup that never reports leaves them null.
     */
    private TrackInfo trackInfo;
    private StreamInfo streamInfo;

    @Override
    public void onTrackInfo(TrackInfo info) {
        trackInfo = info;
    }

    @Override
    public void onStreamInfo(StreamInfo info) {
        streamInfo = info;
    }

    /**
     * get waits for the background work for up to 20 seconds and throws a TimeoutException after
     * that; idling then delivers the result to the listener on the main thread.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteFileWithoutArtistTagShowsItsAlbumArtist() throws Exception {
        String uri = "http://localhost:8765/audio/talk.mp3";
        // No artist tag is registered for this URI, only album artist, album and year.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Speaker");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");

        FileInfoTask task = new FileInfoTask(this);
        task.execute(uri);
        finish(task);

        // The album artist "Speaker" must stand in for the missing artist.
        assertEquals("Speaker", trackInfo.getArtist());
        assertEquals("Talks", trackInfo.getAlbum());
        assertEquals("2011", trackInfo.getYear());
    }

    @Test
    public void liveStreamInfoComesFromItsServer() throws Exception {
        // Port 0 lets the server take any free port. The asserts below show the title, the bitrate
        // of 128 and the maximum of 50 coming back from the server.
        try (StreamServer server = new StreamServer(0, "Morning, live", 128, 50)) {
            String stream = "http://localhost:" + server.getPort() + "/stream";
            // Two connections from the same host must count as two current listeners but only one
            // unique listener, with a peak of 2.
            HttpURLConnection first = listen(stream);
            HttpURLConnection second = listen(stream);

            RemoteInfoLoader task = new RemoteInfoLoader(this);
            task.execute(stream);
            finish(task);
            // The connections are closed only after the task has finished, so the server still
            // counts both during the lookup.
            first.disconnect();
            second.disconnect();
        }

        assertEquals("Morning, live", streamInfo.getSongTitle());
        assertEquals(1, streamInfo.getStatus());
        assertEquals(2, streamInfo.getCurrentListeners());
        assertEquals(1, streamInfo.getUniqueListeners());
        assertEquals(2, streamInfo.getPeakListeners());
        assertEquals(50, streamInfo.getMaxListeners());
        assertEquals(128, streamInfo.getBitrate());
    }

    private static HttpURLConnection listen(String stream) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(stream).openConnection();
        // Reading a few bytes makes sure the server is already serving this connection before the
        // lookup starts.
        connection.getInputStream().read(new byte[4]);
        return connection;
    }

    @Test
    public void streamServerThatDoesNotAnswerGivesEmptyInfo() throws Exception {
        // Binding and then closing a socket yields a local port with nothing listening on it.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();

        RemoteInfoLoader task = new RemoteInfoLoader(this);
        task.execute("http://127.0.0.1:" + closed.getLocalPort() + "/stream");
        finish(task);

        // A refused connection must report the shared empty StreamInfo instance itself, not just
        // an equal copy.
        assertSame(StreamInfo.empty(), streamInfo);
    }
}
