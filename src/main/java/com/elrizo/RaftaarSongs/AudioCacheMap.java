package com.elrizo.RaftaarSongs;

// SKELETON: finished under issue 6.
public class AudioCacheMap {
    public interface MapEventListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public MapEventListener eventListener;
    public AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(int capacity, MapEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void mergeFrom(AudioCacheMap other) { }
    public boolean hasItem(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.CacheStatus getStatus(String key) { return CacheItem.CacheStatus.NONE; }
    public void setStatus(String key, CacheItem.CacheStatus status) { }
    public void setStatusWithPriority(String key, int priority, CacheItem.CacheStatus status) { }
    public void setPriority(String key, int priority) { }
    public void setDownloaded(String key, boolean downloaded) { }
    public void setPlaybackPosition(String key, int position) { }
    public boolean isCached(String key) { return false; }
    public String getDirectory() { return ""; }
    public String createFileName(String key) { return ""; }
    public void setFileName(String key, String fileName) { }
    public String getFileName(String key) { return ""; }
    public String getPath(String key) { return ""; }
}
