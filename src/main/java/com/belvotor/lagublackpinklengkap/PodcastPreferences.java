package com.belvotor.lagublackpinklengkap;

import android.content.Context;

/**
 * Player settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Returns the player type: STREAM, the only one this app has.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
