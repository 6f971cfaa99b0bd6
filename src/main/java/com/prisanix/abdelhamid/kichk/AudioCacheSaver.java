/*
 * Runs each request on the IntentService worker thread. The map arrives as a Parcelable rebuilt
 * from its JSON string, and toJson turns it back into JSON. That JSON is written as UTF-8 bytes
 * through openFileOutput in private mode, replacing any earlier contents.
 */
package com.prisanix.abdelhamid.kichk;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given in AUDIO_CACHE to the app-private file named in FILENAME, then
 * broadcasts SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.prisanix.abdelhamid.kichk.extra.AUDIO_CACHE");
        // Stays ERROR unless the write finishes, so a missing name or cache, or an IO or JSON
        // failure, reports ERROR.
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && cache != null) {
            try {
                FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    out.write(cache.toJson().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        // The result word is the action suffix, giving the SAVED or ERROR action names that the
        // service's saver receiver matches.
        Intent broadcast = new Intent("com.prisanix.abdelhamid.kichk.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prisanix.abdelhamid.kichk.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
