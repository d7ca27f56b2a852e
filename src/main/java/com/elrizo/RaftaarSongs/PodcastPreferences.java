/*
 * Reads the saved stream type from the app's private preferences, falling back to STREAM when none
 * is stored.
 */
package com.elrizo.RaftaarSongs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's audio preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static StreamType getStreamType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.elrizo.RaftaarSongs.PodcastPreferences", Context.MODE_PRIVATE);
        // A stored name that matches no StreamType constant makes valueOf throw
        // IllegalArgumentException.
        return StreamType.valueOf(prefs.getString("STREAM_TYPE", StreamType.STREAM.name()));
    }
}
