package com.elrizo.RaftaarSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the cache file FILENAME from the app's files into a new cache map, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. MERGE_AND_DELETE
 * is handed back with the broadcast.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FILENAME");
        String result = "LOADED";
        if(!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCacheMap(fileName, load(this, fileName));
            } catch(IOException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.elrizo.RaftaarSongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elrizo.RaftaarSongs.extra.FILENAME", fileName);
        broadcast.putExtra("com.elrizo.RaftaarSongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elrizo.RaftaarSongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Reads the named file of the app's files into a new map, or gives an empty map if there is no such file. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        final File file = context.getFileStreamPath(fileName);
        if(file.exists()) {
            try(DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                map.readFrom(in);
            }
        }
        return map;
    }
}
