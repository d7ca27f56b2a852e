package com.elrizo.RaftaarSongs;

/**
 * What the audio cache knows of one track: its download and playback status, whether its file is in the
 * cache folder and under which name, its download priority and the saved playback position.
 */
public class CacheItem {
    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheStatus status = CacheStatus.NONE;
    public boolean isCached;
    public String fileName = "";
    public int priority;
    public int playbackPosition;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.status = status;
        item.isCached = isCached;
        item.fileName = fileName;
        item.priority = priority;
        item.playbackPosition = playbackPosition;
        return item;
    }
}
