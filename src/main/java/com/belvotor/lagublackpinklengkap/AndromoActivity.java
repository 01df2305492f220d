package com.belvotor.lagublackpinklengkap;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content view through the setContentView() hook, sets up
 * the action bar (title, Up when a parent screen is reachable), logs a screen view on start and
 * calls onDelayedAdLoad once, shortly after the first start. Subclasses override the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Delay between the first onStart and onDelayedAdLoad, so the screen shows first. */
    private static final long AD_LOAD_DELAY_MS = 500;

    private final Handler adHandler = new Handler();
    private boolean adLoadPosted;
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Sets the activity's layout. Called from onCreate before the action bar is set up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(getTitle());
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // color the status bar from the theme
            int statusBarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark);
            if (statusBarColor != 0) {
                getWindow().setStatusBarColor(statusBarColor);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // There is no header image to take a swatch from, so the subclass gets -1 for both colors
        // once its own onCreate has finished.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.logEvent(getActivityTypeForAnalytics(), "Screen View",
                getActivityTitleForAnalytics());

        if (!adLoadPosted) {
            adLoadPosted = true;
            adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
        }
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Goes to the first reachable parent class of getParentClassNamesArray(), reusing its
     * instance if it is in the back stack, and finishes this activity. A detail activity, or one
     * without a reachable parent, just finishes and so returns to the screen that opened it.
     */
    private void navigateUp() {
        if (!isDetailActivity() && isParentReachable()) {
            Class<?> parentClass = ReachabilityChecker.findParentClass(this, getParentClassNamesArray());
            if (parentClass != null) {
                Intent intent = new Intent(this, parentClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
        finish();
    }

    /**
     * Called by subclasses at the end of onCreateOptionsMenu(Menu) once they have inflated their
     * menu. Returns whether the menu is shown: the platform's answer, unless showMenu is false.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /**
     * Sets the title shown in the action bar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called once after onCreate with the color taken from the header image, -1 for none, and the
     * toolbar color suggested for it, -1 for the theme's.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int suggestedToolbarColor) {
    }

    /**
     * Called once, shortly after the first onStart, to load ads without delaying the screen.
     */
    public void onDelayedAdLoad() {
    }

    /** Kind of screen, for analytics. */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Title of the screen, for analytics. */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Whether Up leads to a parent screen; when false the action bar shows no Up button. */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the candidate parent screens, in order of preference. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Whether the action bar is shown. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether this activity colors the status bar from the theme's colorPrimaryDark. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Whether this is a detail screen, which Up simply closes. */
    protected boolean isDetailActivity() {
        return false;
    }
}
