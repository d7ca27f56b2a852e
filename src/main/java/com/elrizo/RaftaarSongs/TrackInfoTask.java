package com.elrizo.RaftaarSongs;

import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it to the listener: onTrackInfo when the task
 * returns info, onCancelled when it returns none or is cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
    protected final TrackInfoListener listener;
    /** What the task asked for, handed back with the info. */
    protected String query;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if(info != null) {
            listener.onTrackInfo(query, info);
        } else {
            listener.onCancelled();
        }
    }

    @Override
    protected void onCancelled(StreamInfo info) {
        listener.onCancelled();
    }
}
