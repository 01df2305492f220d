package com.belvotor.lagublackpinklengkap;

import java.util.Locale;

/**
 * Formats playback positions and durations for the time labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Returns the time as "m:ss". Minutes are not wrapped into hours (one hour is "60:00"), and a
     * negative time (unknown position) is shown as "0:00".
     */
    static String formatTime(int ms) {
        if (ms < 0) {
            ms = 0;
        }
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
