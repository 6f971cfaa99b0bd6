/*
 * Copies a chosen track into public storage and makes it the system's default sound of one kind,
 * then reports the outcome by broadcast. onHandleIntent runs on the IntentService worker thread,
 * one intent at a time. It reads the AudioItem and the sound type from the extras and opens the
 * track as an asset or over its URL. It then registers the copy with the media store and passes
 * the resulting content URI to RingtoneManager. An IOException or RuntimeException during the copy
 * or registration ends in the ERROR broadcast instead of RINGTONE_SET.
 */
package com.prisanix.abdelhamid.kichk;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset of the
 * AUDIO_FOLDER or a remote file) into external storage under that type's folder, adds it to the
 * media store (which writes the copy from Android 10 on) and makes it the default through
 * RingtoneManager. Broadcasts RINGTONE_SET, or ERROR
 * with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra keys of the request: AUDIO_ITEM holds the parcelable AudioItem, AUDIO_FOLDER the asset
     * folder an asset track lies in, and RINGTONE_TYPE one of RingtoneManager's TYPE_ constants.
     */
    static final String AUDIO_ITEM = "com.prisanix.abdelhamid.kichk.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.prisanix.abdelhamid.kichk.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the reply broadcast; ERROR also carries a readable message under
     * AudioService.EXTRA_ERROR_MESSAGE.
     */
    static final String RINGTONE_SET = "com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.prisanix.abdelhamid.kichk.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name only labels the worker thread that IntentService runs onHandleIntent on.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A request without a type is treated as a ringtone, and any type that is neither
        // notification nor alarm is stored in the ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String filename = item.getFilename();
        // Only the last path segment names the copy, so an asset "sounds/chime.wav" and a URL
        // ending in "/chime.wav" both give "chime.wav"; the MIME type is guessed from that name's
        // extension.
        String name = filename.substring(filename.lastIndexOf('/') + 1);
        Intent result;
        // try-with-resources closes the input in either case, while copy closes the output it is
        // given.
        try (InputStream in = item.isAsset() ? getAssets().open(intent.getStringExtra(AUDIO_FOLDER) + "/" + filename)
                : new URL(filename).openStream()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Each IS_ flag is true only for the requested type, and IS_MUSIC is set false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store makes the file under the type's folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // From Android 10 the row is inserted first, and the bytes are written through the
                // URI the media store returns rather than to a path of the app's own.
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Before Android 10 the file is written first and its absolute path goes into
                // DATA, so the media store row points at the copy; mkdirs creates the public
                // folder if it is missing.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A null URI means the media store added no row; it becomes an IOException so it ends
            // in the same ERROR reply.
            if (uri == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR);
            result.putExtra(AudioService.EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, item.getTitle()));
        }
        // The reply carries the default category and is limited to this app's package, so only
        // this app's receivers get it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * Copies in 8 KB blocks until read returns -1 and closes out even when a read or write fails;
     * closing in is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
