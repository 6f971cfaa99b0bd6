/*
 * Runs each queued request on the IntentService worker thread, in the order received.
 * onStartCommand runs on the main thread and sees every intent before it is queued, so it can flag
 * a cancel for the download in progress. onHandleIntent reads the extras, checks the HTTP status
 * and content type, copies the body to the part file and renames it into place. The two volatile
 * fields are the only state the two threads share.
 */
package com.prisanix.abdelhamid.kichk;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. The data goes to TO_PATH + ".part" first, so a file at
 * TO_PATH is always complete; without OVERWRITE an existing one is reported as DOWNLOADED at once.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.prisanix.abdelhamid.kichk.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.prisanix.abdelhamid.kichk.FileDownloader.broadcast.";

    /** Set on the worker thread, read by onStartCommand on the main thread. */
    private volatile String currentUri;
    /**
     * Checked before each read of the copy loop, so a cancel stops the download within one buffer
     * of data, though a read that is blocked still waits for the network.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, before it is queued, so it reaches the running download at once. It
     * stops only the download of its FROM_URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel only matches the URI being downloaded now; a cancel for a request still waiting
        // in the queue changes nothing here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && currentUri != null
                && currentUri.equals(intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI"))) {
            cancelled = true;
        }
        // CANCEL intents are still queued as well; onHandleIntent drops them when they come up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.prisanix.abdelhamid.kichk.extra.AUTOPLAY", false);
        File target = new File(toPath);
        // No request is made in this case; the check relies on a file at TO_PATH appearing only
        // through the rename below.
        if (target.exists() && !intent.getBooleanExtra("com.prisanix.abdelhamid.kichk.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }
        // The flag is reset before currentUri is set, so a cancel that matches the new URI cannot
        // be wiped out by this reset.
        cancelled = false;
        currentUri = fromUri;
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.prisanix.abdelhamid.kichk.extra.UNACCEPTABLE_MIME_TYPES");
            // The media type is cut at the first ';', trimmed and lower-cased, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg"; list entries must be lower case to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);
            broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download keeps no partial data and sends no TO_PATH.
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", fromUri, null, autoplay, null);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            } else {
                // Thrown inside the try, so a failed rename is handled like any other failure: the
                // part file is deleted and ERROR is sent.
                throw new IOException("Cannot write " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            // IOExceptions with no message send their toString() instead, so ERROR always carries
            // some text.
            broadcast("ERROR", fromUri, null, autoplay, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Cleared whatever the outcome, so a cancel for this URI that arrives later no longer
            // matches anything.
            currentUri = null;
            if (connection != null)
                connection.disconnect();
        }
    }

    /** DOWNLOADING and DOWNLOADED carry TO_PATH, DOWNLOADED AUTOPLAY, ERROR its ERROR_MESSAGE. */
    private void broadcast(String what, String fromUri, String toPath, boolean autoplay, String error) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisanix.abdelhamid.kichk.extra.FROM_URI", fromUri);
        if (toPath != null)
            intent.putExtra("com.prisanix.abdelhamid.kichk.extra.TO_PATH", toPath);
        if ("DOWNLOADED".equals(what))
            intent.putExtra("com.prisanix.abdelhamid.kichk.extra.AUTOPLAY", autoplay);
        if (error != null)
            intent.putExtra("com.prisanix.abdelhamid.kichk.extra.ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }
}
