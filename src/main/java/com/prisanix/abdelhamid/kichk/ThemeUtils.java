package com.prisanix.abdelhamid.kichk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar of the playlist screens and the options items of R.menu.default_options_menu,
 * which every screen adds to its own and leaves to handleOptionsItem.
 */
final class ThemeUtils {
    /** The theme resource a screen runs under: its own from the manifest, else the application's. */
    static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return context.getApplicationInfo().theme;
    }

    /** A "classic" bar shows the app icon beside the title; otherwise only the title. */
    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, boolean classic) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setDisplayShowHomeEnabled(classic);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        actionBar.setTitle(activity.getTitle());
    }

    /** Runs on every start; the theme is fixed by the manifest, so nothing on the bar changes. */
    static void refreshTheme(ActionBar actionBar, int themeId) {
    }

    static String getAppTitle(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    /** The About item opens the About dialog, which is dialog 0 of every screen. */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() != R.id.menu_about) {
            return false;
        }
        activity.showDialog(0);
        return true;
    }
}
