package com.elrizo.RaftaarSongs;

import android.os.AsyncTask;

// SKELETON: finished under issue 4.
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
    protected final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }
}
