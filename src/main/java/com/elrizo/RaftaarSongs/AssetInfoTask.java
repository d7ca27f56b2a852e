package com.elrizo.RaftaarSongs;

// SKELETON: finished under issue 4.
public class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(android.content.res.AssetFileDescriptor... params) { return null; }
}
