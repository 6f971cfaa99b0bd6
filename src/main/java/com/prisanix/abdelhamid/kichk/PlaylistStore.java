/*
 * Saves one Playlist as JSON in the app's private storage and loads one back. Loading is two calls
 * on the same store: open() reads and parses the file and keeps its timestamp, then loadFrom()
 * turns the parsed object into a Playlist with its tracks, header fields, modes, order and current
 * index. saveTo() writes those same keys. The volatile state is polled while reading, building and
 * before writing, and a malformed file moves the store to FAILED.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A playlist file in the app's private storage, as JSON. Loading has two steps: open() reads
 * the file and its timestamp (the playlist's creation or expansion time, which saving keeps),
 * then loadFrom() builds the Playlist. Setting state to CANCELLED stops a load or a save.
 */
final class PlaylistStore {

    /**
     * Volatile and package-visible so another thread can cancel. fail() changes only a RUNNING
     * store, so a CANCELLED one stays CANCELLED.
     */
    volatile JobState state = JobState.PENDING;
    /** Creation or expansion time of the opened playlist, in epoch milliseconds. */
    long timestamp;
    long timestampMillis;
    /**
     * Null for a store made for loading; only saveTo() reads it.
     */
    private final Playlist playlist;
    /**
     * Set by open() and read by loadFrom(), which therefore needs a successful open() first.
     */
    private JSONObject json;

    PlaylistStore() {
        this(null);
    }

    PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    boolean isPending() {
        return state == JobState.PENDING;
    }

    boolean isRunning() {
        return state == JobState.RUNNING;
    }

    boolean isFailed() {
        return state == JobState.FAILED;
    }

    boolean hasFailed() {
        return isFailed();
    }

    private void fail() {
        if (state == JobState.RUNNING) {
            state = JobState.FAILED;
        }
    }

    /**
     * Reads the file and its timestamp. Throws FileNotFoundException when there is no such file;
     * a file that is no playlist leaves the store failed and throws IOException, as an unreadable one.
     */
    void open(Context context, String filename) throws IOException {
        if (isCancelled()) {
            return;
        }
        state = JobState.RUNNING;
        // A missing file throws FileNotFoundException here and leaves the store RUNNING.
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // read() returns -1 at the end. Cancelling stops the loop early and leaves only the
            // bytes read so far to parse.
            for (int n = in.read(buffer); n > 0 && !isCancelled(); n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            json = new JSONObject(bytes.toString("UTF-8"));
            // A file without a numeric timestamp is not a playlist: it ends in JSONException,
            // FAILED and IOException.
            timestamp = json.getLong("timestamp");
            timestampMillis = timestamp;
        } catch (JSONException e) {
            fail();
            throw new IOException(e);
        }
    }

    void load(Context context, String filename) throws IOException {
        open(context, filename);
    }

    /**
     * Builds the opened playlist, or returns null when the store was cancelled; a file that is no
     * playlist leaves the store failed and throws IOException, as open() does.
     */
    Playlist loadFrom(Context context) throws IOException {
        try {
            // The keys tracks, info, order, playlistMode, repeatMode and currentIndex, and each
            // track's type, are required. id, folder and the other track fields may be absent and
            // come back null.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // saveTo() writes no key for a null field, because JSONObject.put with a null
                // value removes the key; optString with a null default turns the missing key back
                // into null.
                items.add(new AudioItem(track.optString("file", null), track.optString("title", null),
                        track.optString("description", null), Media.valueOf(track.getString("type")),
                        track.optString("artist", null), track.optString("album", null),
                        track.optString("year", null)));
            }
            // A cancel during the track loop ends here with null before any header field is read,
            // and the state stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            Playlist loaded = new Playlist(json.optString("id", null), json.optString("folder", null), items, timestamp);
            JSONObject info = json.getJSONObject("info");
            for (Iterator<String> names = info.keys(); names.hasNext(); ) {
                String name = names.next();
                loaded.info.put(name, info.getString(name));
            }
            JSONArray order = json.getJSONArray("order");
            int[] positions = new int[order.length()];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = order.getInt(i);
            }
            // Mode before order: switching the new SEQUENTIAL playlist to SHUFFLE draws a fresh
            // order, which setOrder() then replaces with the saved one. The other way round would
            // lose the saved order.
            loaded.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
            loaded.setOrder(positions);
            loaded.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
            // Set after the shuffle above; the saved index is taken as is, and -1 means no current
            // track.
            loaded.setCurrentIndex(json.getInt("currentIndex"));
            state = JobState.DONE;
            return loaded;
        } catch (JSONException e) {
            fail();
            throw new IOException(e);
        }
    }

    Playlist toPlaylist(Context context) throws IOException {
        return loadFrom(context);
    }

    Playlist getPlaylist(Context context) throws IOException {
        return loadFrom(context);
    }

    /**
     * Writes the playlist given to the constructor, stamped with its creation time.
     */
    void saveTo(Context context, String filename) throws IOException {
        // Set whatever the previous state was, so only a cancel made after this line stops the
        // save.
        state = JobState.RUNNING;
        try {
            JSONObject file = new JSONObject();
            // The creation time, not the time of saving, so a later open() reads back when the
            // playlist was built or expanded.
            file.put("timestamp", playlist.getCreationTime());
            file.put("id", playlist.getId());
            file.put("folder", playlist.getFolder());
            JSONObject info = new JSONObject();
            for (Map.Entry<String, String> field : playlist.info.entrySet()) {
                info.put(field.getKey(), field.getValue());
            }
            file.put("info", info);
            JSONArray order = new JSONArray();
            for (int position : playlist.getOrder()) {
                order.put(position);
            }
            file.put("order", order);
            file.put("playlistMode", playlist.getPlaylistMode().name());
            file.put("repeatMode", playlist.getRepeatMode().name());
            file.put("currentIndex", playlist.getCurrentIndex());
            JSONArray tracks = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                tracks.put(new JSONObject().put("file", item.getFilename()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("type", item.getMedia().name())
                        .put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
            }
            file.put("tracks", tracks);
            // Checked once, after the JSON is built and before the file is opened, so a cancelled
            // save never opens the file; once writing starts, it runs to the end.
            if (isCancelled()) {
                throw new InterruptedIOException("cancelled");
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(file.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = JobState.DONE;
        } catch (JSONException e) {
            fail();
            throw new IOException(e);
        }
    }

    void save(Context context, String filename) throws IOException {
        saveTo(context, filename);
    }
}
