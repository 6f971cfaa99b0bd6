package com.prisanix.abdelhamid.kichk;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status and reports it to the listener unless the task was
 * cancelled. The status page is the SHOUTcast-style /7.html on the stream's host and port, whose
 * body is "current,status,peak,max,unique,bitrate,song title". A server that does not answer, or
 * answers something else, gives StreamInfo.empty().
 */
final class RemoteInfoLoader extends AsyncTask<String, Void, StreamInfo> implements TrackInfoTask {
    private static final int TIMEOUT_MILLIS = 10000;

    private final MetadataListener listener;

    RemoteInfoLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... streamUrls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                // The figures are the page's text once its tags are dropped; the title may hold commas.
                String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
                return new StreamInfo(fields[6], Integer.parseInt(fields[1]), Integer.parseInt(fields[0]),
                        Integer.parseInt(fields[4]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                        Integer.parseInt(fields[5]));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onStreamInfo(info);
    }
}
