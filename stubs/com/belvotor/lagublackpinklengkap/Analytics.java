/*
 * Stand-in for the analytics service, which is not rebuilt in this project: events are only
 * written to the log (tag "Analytics").
 */
package com.belvotor.lagublackpinklengkap;

import android.util.Log;

final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    static void trackEvent(String category, String action, String label) {
        Log.d(TAG, "event: " + category + " / " + action + " / " + label);
    }

    static void trackLabel(String category, String action, String label) {
        Log.d(TAG, "label: " + category + " / " + action + " / " + label);
    }

    static void logEvent(String category, String action, String label) {
        Log.d(TAG, "log: " + category + " / " + action + " / " + label);
    }
}
