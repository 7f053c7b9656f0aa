/*
 * Static lookup of a screen's title by its index; the private constructor keeps the class from
 * being instantiated.
 */
package com.zenmevik.gematakbirremix;

import android.content.Context;

/**
 * Looks up facts about the app's screens by their index in the activity_000_classes array.
 */
final class AndromoActivityRegistry {

    private AndromoActivityRegistry() {

    }

    /**
     * The title of the screen at the index: the string resource named after its class with
     * "_activity_title". An index outside the list, or a screen without such a string, gives the
     * app's name.
     */
    static String getTitle(Context context, int activityIndex) {

        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((activityIndex >= 0) && (activityIndex < classNames.length)) {

            // For an entry X the lookup is the string resource X_activity_title. getIdentifier
            // gives 0 when no resource has that name, and then the app name below is used.
            int id = context.getResources().getIdentifier(classNames[activityIndex] + "_activity_title",
                    "string", context.getPackageName());
            if (id != 0) {

                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
