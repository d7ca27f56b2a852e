/*
 * Handles SET_DOWNLOADED requests on a background worker, under the same foreground notification
 * as AudioCacheSaver. It prefers the map AudioCacheService has registered for the file, so a map
 * already held in memory is the one changed and saved. Otherwise it works on the map read from
 * disk. Any other action only enters and leaves the foreground. The broadcast echoes the request's
 * autoplay extras so a receiver can start playback once the record is saved.
 */
package com.elrizo.RaftaarSongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which isn't the cache
 * service's current one: in its registered map if there is one, else in the map loaded from the file, then
 * saves the file. Broadcasts SAVED, CANCELLED when the downloaded file is gone, or ERROR, with KEY, PATH
 * and the AUTOPLAY extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        if("com.elrizo.RaftaarSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            setDownloaded(intent);
        }
        stopForeground(true);
    }

    private void setDownloaded(Intent intent) {
        final String fileName = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.KEY");
        final String path = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.PATH");
        // Stays CANCELLED when the downloaded file no longer exists, so nothing is recorded for a
        // file removed before this request ran.
        String result = "CANCELLED";
        try {
            if(new File(path).exists()) {
                AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
                if(map == null) {
                    // Falls back to the file's contents on disk when no map for it is held in
                    // memory.
                    map = AudioCacheLoader.load(this, fileName);
                }
                // Only the last path segment is stored; the names are resolved against the cache
                // directory, as AudioCacheTest.cachedFile does with getCacheDirectory.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // One save covers all three changes made above.
                AudioCacheSaver.save(this, fileName, map);
                result = "SAVED";
            }
        } catch(IOException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.elrizo.RaftaarSongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elrizo.RaftaarSongs.extra.KEY", key);
        broadcast.putExtra("com.elrizo.RaftaarSongs.extra.PATH", path);
        // AUTOPLAY defaults to false when absent; the pending intent is passed on as it came, null
        // included.
        broadcast.putExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY", intent.getBooleanExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY", false));
        broadcast.putExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY_INTENT",
                (PendingIntent)intent.getParcelableExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
