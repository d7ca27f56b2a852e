package com.elrizo.RaftaarSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. The application hands it its context at start.
 */
public final class ConnectivityChecker {

    private static ConnectivityManager connectivityManager;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        if(connectivityManager == null) {
            return false;
        }
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
