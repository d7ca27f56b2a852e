package com.elrizo.RaftaarSongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: finished under a later issue.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
