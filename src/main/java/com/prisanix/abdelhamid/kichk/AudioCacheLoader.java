/*
 * Runs each request on the IntentService worker thread. It reads the whole file into a byte array
 * and decodes it as UTF-8 JSON through AudioCacheMap.fromJson. It then replies with a single
 * broadcast in the default category that carries the requested FILENAME.
 */
package com.prisanix.abdelhamid.kichk;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap kept in the app-private file named in FILENAME and broadcasts LOADED
 * with it in AUDIO_CACHE, or ERROR. A file not yet written loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // Names the IntentService worker thread.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME");
        // Starts as ERROR and is switched to LOADED only after a successful read and parse, so a
        // null or empty name, or any read or JSON failure, reports ERROR.
        Intent broadcast = new Intent("com.prisanix.abdelhamid.kichk.AudioCacheLoader.broadcast.ERROR");
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cache = new AudioCacheMap();
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    byte[] data = new byte[(int) file.length()];
                    DataInputStream in = new DataInputStream(new FileInputStream(file));
                    try {
                        // readFully either fills the array to the file's length or throws
                        // EOFException, which is an IOException and so reports ERROR.
                        in.readFully(data);
                    } finally {
                        in.close();
                    }
                    cache = AudioCacheMap.fromJson(new String(data, "UTF-8"));
                }
                broadcast.setAction("com.prisanix.abdelhamid.kichk.AudioCacheLoader.broadcast.LOADED");
                // The map travels as a Parcelable, which AudioCacheMap writes as its JSON string.
                broadcast.putExtra("com.prisanix.abdelhamid.kichk.extra.AUDIO_CACHE", cache);
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
