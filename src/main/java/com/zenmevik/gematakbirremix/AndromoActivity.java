/*
 * Base screen whose onCreate installs the subclass's content through setContentView() and then
 * sets up the support action bar: it shows the up arrow when isParentReachable() says so, or hides
 * the bar when isToolbarEnabled() is false. onPostCreate reads the toolbar colours from the theme,
 * passes them to onToolbarSwatchReady, and posts onDelayedAdLoad to the decor view so it runs
 * after the first layout pass. Choosing the home/up item finishes the screen. Subclasses supply
 * the abstract answers that drive these steps.
 */
package com.zenmevik.gematakbirremix;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content view through {@link #setContentView()}, shows the
 * toolbar (the theme's action bar) with the title given to {@link #setToolbarTitle(int)}, hands
 * the toolbar's colours to {@link #onToolbarSwatchReady(int, int)} once the screen has built its
 * views, and calls {@link #onDelayedAdLoad()} after the first layout.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether the up button leads anywhere.
     */
    public static class NavigationHelper {

        /**
         * A screen can navigate up when the parent class list names another screen besides it.
         * The style name selects the navigation style; only "material" is used.
         */
        public boolean canNavigate(AndromoActivity activity, String style) {

            // A length of 1 means the array names only one class: {"A"} gives false and {"A","B"}
            // gives true. The style argument is not read.
            return activity.getParentClassNamesArray().length > 1;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Called with the toolbar's colour and its text colour, -1 for either when none resolves.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {

    }

    /**
     * Called once the screen is laid out, when ads may load without slowing its start.
     */
    public void onDelayedAdLoad() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This runs before the action bar is fetched, so any action bar the subclass sets up in
        // setContentView() is the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and then neither the up arrow nor hiding
        // applies.
        if (actionBar != null) {

            if (isToolbarEnabled()) {

                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {

                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        // A toolbar_theme of 0 is treated as unset and gives -1 for the text colour, the value
        // onToolbarSwatchReady takes as "none".
        int textColor = (toolbarTheme != 0) ? ThemeUtils.getBaseColor(ThemeUtils.getTheme(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(toolbarColor, textColor);
        // Posting to the decor view delays the call until the queue reaches it, after the pending
        // first layout. The isFinishing check skips the call when the screen was closed in the
        // meantime.
        getWindow().getDecorView().post(new Runnable() {

            @Override
            public void run() {

                if (!isFinishing()) {

                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleId) {

        setTitle(titleId);
    }

    /**
     * The screen inflates its own menu; the flag would add the common entries, which this app
     * does not have.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {

        // The inflater and the flag are ignored, and the result is the default answer of the
        // platform's menu callback.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // Up behaves like back: this screen closes and the one below it in the task shows,
            // whatever the parent class list says.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
