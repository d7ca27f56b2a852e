/*
 * Static helpers that read values from themes. They resolve an attribute to a resource id, build a
 * derived theme with a style laid over the context's theme, and fetch primary and secondary text
 * colours with fallbacks when the theme lacks them.
 */
package com.elrizo.RaftaarSongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the app's themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute of the context's theme points at, or 0. */
    public static int getThemeAttrResId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the end; when the attribute ends in a
        // literal, such as an inline colour, resourceId is 0 as well.
        if(context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A theme made of the context's theme with the given style applied over it. */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        final Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the context's own theme unchanged; applyStyle with force true lets
        // the style's values override the copied ones.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour, which titles are drawn in. */
    public static int getTitleColor(Resources.Theme theme) {
        // 0xff000000 is opaque black in ARGB, used when textColorPrimary is unset.
        return getColor(theme, android.R.attr.textColorPrimary, 0xff000000);
    }

    /** The theme's secondary text colour, or the primary colour if the theme has none. */
    public static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
        return getColor(theme, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        // Recycling in finally returns the TypedArray even when getColor throws, for example on a
        // value that isn't a colour.
        final TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
