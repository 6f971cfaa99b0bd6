/*
 * Clicks each row of the launcher list and checks that it starts the activity whose class is named
 * in playlist_screens. A row whose named class is absent from the build must start nothing.
 */
package com.prisanix.abdelhamid.kichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void choosingARowOpensThatScreenOnceItIsInTheBuild() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        // Each entry is a class name relative to the package, joined with a dot below.
        String[] screens = launcher.getResources().getStringArray(R.array.playlist_screens);
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // Position and id are both i.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            String screen = launcher.getPackageName() + "." + screens[i];
            // Whether the class loads decides which of the two outcomes is expected.
            try {
                Class.forName(screen);
            } catch (ClassNotFoundException notInTheBuild) {
                // The screen name is the failure message.
                assertNull(screens[i], started);
                continue;
            }
            assertEquals(screen, started.getComponent().getClassName());
        }
    }
}
