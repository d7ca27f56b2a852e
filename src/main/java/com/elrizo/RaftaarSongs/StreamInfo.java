package com.elrizo.RaftaarSongs;

// SKELETON: finished under issue 4.
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static StreamInfo empty() { return EMPTY; }
    public String getSongTitle() { return ""; }
}
