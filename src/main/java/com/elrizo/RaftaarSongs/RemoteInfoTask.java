/*
 * Sends a HEAD request to a remote track's URL. A 2xx status yields the empty StreamInfo and
 * anything else yields null, which TrackInfoTask hands on as onTrackInfo or onCancelled.
 */
package com.elrizo.RaftaarSongs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Checks that a remote track's server answers for it (a HEAD request with a 2xx status). */
public class RemoteInfoTask extends TrackInfoTask<String> {
    public RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        query = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(query).openConnection();
            connection.setRequestMethod("HEAD");
            final int code = connection.getResponseCode();
            // Any status from 200 to 299 counts as reachable. A 404 or 500 returns null, so the
            // listener gets onCancelled.
            return (code >= 200 && code < 300) ? StreamInfo.empty() : null;
        } catch(IOException e) {
            return null;
        } finally {
            // This runs on success and failure alike. It is skipped only when openConnection
            // itself threw.
            if(connection != null) {
                connection.disconnect();
            }
        }
    }
}
