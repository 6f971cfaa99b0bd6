package com.prisanix.abdelhamid.kichk;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences; the player type is STREAM unless set. */
final class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
