package com.elrizo.RaftaarSongs;

/**
 * The audio cache as its map sees it: it is told when an item's status changes.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
