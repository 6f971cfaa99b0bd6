package com.prisanix.abdelhamid.kichk;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads the app's look-and-feel settings, such as "classic", from its default preferences; each is off unless set. */
final class ThemeHelper {
    boolean getSetting(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }
}
