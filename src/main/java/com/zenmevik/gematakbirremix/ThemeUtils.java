/*
 * Reads values from Android themes with static helpers. It resolves an attribute to a resource id,
 * builds a derived theme by laying a style over a context's theme, and reads the primary text
 * colour, a disabled variant of a colour, and any colour attribute. Each TypedArray reader makes
 * one lookup and recycles the array at once, so callers are left holding nothing.
 */
package com.zenmevik.gematakbirremix;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {

    }

    /**
     * The resource id an attribute of the context's theme points at, 0 when it points at none.
     */
    static int resolveAttr(Context context, int attr) {

        TypedValue value = new TypedValue();
        // Passing true follows references to their final value, so the id returned is the end of
        // any chain of attribute references.
        if (context.getTheme().resolveAttribute(attr, value, true)) {

            return value.resourceId;
        }
        return 0;
    }

    /**
     * A theme made of the context's theme with the style on top.
     */
    static Resources.Theme getTheme(Context context, int styleResId) {

        Resources.Theme theme = context.getResources().newTheme();
        // Copying first is what puts the style on top of the context's theme; a bare newTheme()
        // starts empty, and the context's own theme is not modified.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, -1 (opaque white) when it has none.
     */
    static int getBaseColor(Resources.Theme theme) {

        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /**
     * The colour for inactive controls: the given colour at the theme's disabled alpha (half when
     * the theme has none).
     */
    static int adjustColor(Resources.Theme theme, int color) {

        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha byte is scaled, and >>> keeps it unsigned. Example: 0xFF000000 at alpha
        // 0.5 gives round(255 × 0.5) = 128, so 0x80000000, with the RGB bits unchanged.
        return (Math.round(((color >>> 24) & 0xff) * alpha) << 24) | (color & 0x00ffffff);
    }

    /**
     * The colour an attribute of the context's theme gives, -1 when it gives none.
     */
    static int getThemeColor(Context context, int attr) {

        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
