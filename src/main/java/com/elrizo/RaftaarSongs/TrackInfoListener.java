package com.elrizo.RaftaarSongs;

/** Told when a TrackInfoTask ends. */
public interface TrackInfoListener {
    /** The track's info was fetched; a live stream's figures, else StreamInfo.empty(). */
    void onTrackInfo(String query, StreamInfo info);

    /** The info couldn't be fetched, or the task was cancelled. */
    void onCancelled();
}
