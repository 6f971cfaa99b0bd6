/*
 * Starts SetRingtoneService the way a context menu would, with an audio item, the Audio71563
 * folder and a ringtone type as extras, and captures the service's broadcasts. The receiver
 * registered in setUp collects both the success action and the error action. setSound runs the
 * service's work on the test thread and then idles the main looper so the broadcast arrives before
 * the assertions. One test checks that a copied asset becomes the default notification sound; the
 * other checks that a missing asset gives an error and leaves the alarm default unset.
 */
package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts SetRingtoneService as the screens' context menus do and reads its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private Application app;
    /**
     * Every broadcast the service sends under either action, in the order received.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.prisanix.abdelhamid.kichk.SetRingtoneService.ERROR");
        // The default category is added to the filter, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.prisanix.abdelhamid.kichk.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.prisanix.abdelhamid.kichk.SetRingtoneService.AUDIO_FOLDER", "Audio71563");
        intent.putExtra("com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on this thread, so the copy is finished when the
        // call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // The receiver gets its broadcasts only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop reads until read returns -1 and writes only the n bytes each read returned; the
        // stream is closed afterwards.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsAnAssetTrackAsTheNotificationSound() throws IOException {
        setSound(new AudioItem("chime.wav", "Chime", "", Media.ASSET, null, null, null),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(1, broadcasts.size());
        assertEquals("com.prisanix.abdelhamid.kichk.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
        // The new default is the media store's copy of the asset, in the notifications folder.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default sound must hold exactly the same bytes as the asset it was copied from.
        assertArrayEquals(read(app.getAssets().open("Audio71563/chime.wav")),
                read(app.getContentResolver().openInputStream(sound)));
        // The file path column of the media store row shows where the copy was placed.
        Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(row.moveToFirst());
        assertTrue(row.getString(0).contains("/Notifications/chime"));
        row.close();
    }

    @Test
    public void reportsATrackItCannotCopy() {
        // missing.wav is not among the Audio71563 assets, so the copy fails.
        setSound(new AudioItem("missing.wav", "Gone", "", Media.ASSET, null, null, null),
                RingtoneManager.TYPE_ALARM);

        assertEquals(1, broadcasts.size());
        assertEquals("com.prisanix.abdelhamid.kichk.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
        // The error text names the track by its title, here "Gone".
        assertEquals("Unable to set Gone as the sound.",
                broadcasts.get(0).getStringExtra("com.prisanix.abdelhamid.kichk.extra.ERROR_MESSAGE"));
        // A failed copy must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
