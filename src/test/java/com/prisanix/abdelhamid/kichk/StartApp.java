/*
 * Starts the app under Robolectric on a 360 by 640 dp screen and reports what one screen shows.
 * With -Drow=N it opens launcher row N through AppHost and runs it for one second; with no row, or
 * if the row opens nothing, it builds the launcher itself. After the host is closed it prints the
 * screen class, the action bar title and each list row's text, then draws the window's decor view
 * into a PNG named after the screen class under target/.
 */
package com.prisanix.abdelhamid.kichk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, its host here: opens the launcher, taps row -Drow=N if given,
 * prints what the screen then shows and writes a PNG of its window under target/.
 * Kept out of the normal test run by its name: mvn -B -q test -Dtest=StartApp [-Drow=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity shown;
        // With no property the default is an empty string, which means the launcher is shown.
        String row = System.getProperty("row", "");
        try (AppHost host = new AppHost()) {
            // A row that is not a number makes parseInt throw, and the test fails.
            ActivityController<? extends Activity> screen = row.isEmpty() ? null : host.open(Integer.parseInt(row));
            if (screen == null) {
                System.out.println(row.isEmpty() ? "Launcher:" : "Row " + row + " opened nothing.");
                // The launcher is built here because no opened screen is available to show.
                shown = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            } else {
                // One second of host time lets the opened screen load before it is read.
                host.run(1000);
                shown = screen.get();
            }
        }
        // Work still posted to the main thread is drained before the screen is read.
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        System.out.println("Action bar title: " + shown.getActionBar().getTitle());
        if (shown instanceof ListActivity) {
            ListView list = ((ListActivity) shown).getListView();
            ListAdapter adapter = list.getAdapter();
            // A list without an adapter prints no rows.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println("Row " + i + ": " + texts(adapter.getView(i, null, list)));
            }
        }
        View decor = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the fixed screen qualifiers make
        // non-zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file is written in the working directory's target folder, which must already exist.
        File png = new File("target", shown.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }

    /**
     * Collects the visible text of a view tree depth-first. A TextView returns its own text
     * without looking any deeper; texts from a group's children are joined with " | " and empty
     * ones are skipped. A row with TextViews "Chime" and "0:03" gives "Chime | 0:03".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    all.append(all.length() == 0 ? "" : " | ").append(text);
                }
            }
        }
        return all.toString();
    }
}
