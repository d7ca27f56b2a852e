package com.elrizo.RaftaarSongs;

// SKELETON: finished under issue 6.
public class CacheItem {
    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheStatus status = CacheStatus.NONE;
    public boolean isCached;
    public String fileName;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
