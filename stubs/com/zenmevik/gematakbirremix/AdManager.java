/*
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads, and leaves
 * the ad container empty.
 */
package com.zenmevik.gematakbirremix;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {

    }

    /**
     * Would load an ad into the container; shows none.
     */
    static void load(Activity activity, LinearLayout container) {

    }

    /**
     * Would resume paused ads; there are none.
     */
    static void resume() {

    }
}
