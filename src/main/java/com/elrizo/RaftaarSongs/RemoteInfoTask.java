package com.elrizo.RaftaarSongs;

// SKELETON: finished under issue 4.
public class RemoteInfoTask extends TrackInfoTask<String> {
    public RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) { return null; }
}
