package com.elrizo.RaftaarSongs;

/** A live stream's figures, as its Shoutcast server reports them. */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** No figures: a track that isn't a live stream. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
