package com.dorvavex.umarsanyi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    // The stored value is a PlayerType constant name; STREAM when nothing is stored.
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
