package com.elrizo.RaftaarSongs;

// SKELETON: finished under issue 4.
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    public ShoutcastInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) { return null; }
}
