/*
 * Stand-in: the screen calls this renamed helper of a support library build that the real
 * library 28.0.0 does not hold. b() shows an indeterminate spinner in a menu item, a() takes it
 * away; both hand on to MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {

    }

    /**
     * Stops the spinner: the item shows its icon or title again.
     */
    public static MenuItem a(MenuItem item) {

        return MenuItemCompat.setActionView(item, null);
    }

    /**
     * Starts the spinner in place of the item's icon or title.
     */
    public static MenuItem b(MenuItem item) {

        return MenuItemCompat.setActionView(item, com.zenmevik.gematakbirremix.R.layout.refresh_progress);
    }
}
