/*
 * Reads player settings directly from the app's default shared preferences file, whose name is the
 * package name plus "_preferences".
 */
package com.zenmevik.gematakbirremix;

import android.content.Context;

/**
 * The app's player settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {

    }

    /**
     * The player type stored under "player_type" in the default preferences file, STREAM when none
     * is stored.
     */
    static PlayerType getPlayerType(Context context) {

        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant, so renaming a constant breaks settings already saved.
        return PlayerType.valueOf(name);
    }
}
