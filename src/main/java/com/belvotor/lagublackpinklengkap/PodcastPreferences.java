package com.belvotor.lagublackpinklengkap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
final class PodcastPreferences {

    /** Name of the stored PlayerType constant. */
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * Returns the stored player type; STREAM when none is stored or the stored name is unknown.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            try {
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // unknown name: fall back to the default
            }
        }
        return PlayerType.STREAM;
    }
}
