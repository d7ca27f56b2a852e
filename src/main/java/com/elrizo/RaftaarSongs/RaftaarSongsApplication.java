package com.elrizo.RaftaarSongs;

import android.app.Application;

/**
 * The application: gives the app-wide helpers their context when the process starts.
 */
public class RaftaarSongsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
    }
}
