package com.elrizo.RaftaarSongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: finished under a later issue.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
