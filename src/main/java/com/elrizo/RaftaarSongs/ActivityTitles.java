package com.elrizo.RaftaarSongs;

import android.content.Context;

/**
 * Looks up the titles of the app's screens, listed in the activity_000_classes array.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * Returns the title of the screen at the given index of activity_000_classes (its string
     * "&lt;class name&gt;_activity_title"), or the app's name if there is none.
     */
    public static String getTitle(Context context, int index) {
        final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if(index >= 0 && index < classNames.length) {
            final int titleId = context.getResources().getIdentifier(classNames[index] + "_activity_title",
                    "string", context.getPackageName());
            if(titleId != 0) {
                return context.getString(titleId);
            }
        }
        return context.getString(R.string.app_name);
    }
}
