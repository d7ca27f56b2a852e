package com.elrizo.RaftaarSongs;

// SKELETON: finished under issue 6.
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
