/*
 * Stand-in for the ad service, which is not rebuilt in this project: no ad is ever loaded, and
 * the space kept for a banner is hidden.
 */
package com.belvotor.lagublackpinklengkap;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {

    private static final String TAG = "AdManager";

    private AdManager() {
    }

    /**
     * Hides the layout meant to hold the banner (there is no ad service here).
     */
    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to refresh without an ad service.
     */
    static void refresh() {
        Log.d(TAG, "refresh: no ad service");
    }
}
