/*
 * Runs each save request on an IntentService worker. The worker goes foreground with the shared
 * cache notification and looks up the in-memory map that AudioCacheService holds for the named
 * file. It writes that map out and reports the outcome as a local broadcast whose action ends in
 * SAVED or ERROR and carries the file name. AudioCacheUpdater calls save and
 * foregroundNotification directly, so both workers write files and show notifications the same
 * way.
 */
package com.elrizo.RaftaarSongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to that file in the app's files, in the foreground, and
 * broadcasts SAVED, or ERROR when there is no such map or the file can't be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Going foreground first keeps the process at foreground priority while the file is
        // written; stopForeground(true) at the end also removes the notification.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        final String fileName = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        // Starts as ERROR, so a name with no registered map reports ERROR without touching the
        // file.
        String result = "ERROR";
        try {
            if(map != null) {
                save(this, fileName, map);
                result = "SAVED";
            }
        } catch(IOException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.elrizo.RaftaarSongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elrizo.RaftaarSongs.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    /** Writes the map to the named file in the app's files. */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // Replaces any earlier content of the file. Try-with-resources closes the streams, which
        // flushes the buffer, so a failure on that final write also reaches the caller as
        // IOException.
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(context.getFileStreamPath(fileName))))) {
            map.writeTo(out);
        }
    }

    /** The notification a cache worker shows while it runs in the foreground, on the cache service's channel. */
    static Notification foregroundNotification(Context context) {
        // Ongoing, so the user can't swipe it away while the worker runs, and without a timestamp,
        // since it only marks work in progress.
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setShowWhen(false).build();
    }
}
