package com.elrizo.RaftaarSongs;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device's display that layouts adapt to.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Grids adapt their column count on large and extra-large screens.
     */
    public static boolean useAdaptiveColumns(Context context) {
        final Configuration config = context.getResources().getConfiguration();
        return config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * The width of the screen in pixels, in its current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
