package com.elrizo.RaftaarSongs;

// SKELETON: finished under issue 4.
public interface TrackInfoListener {
    void onTrackInfo(String query, StreamInfo info);
    void onCancelled();
}
