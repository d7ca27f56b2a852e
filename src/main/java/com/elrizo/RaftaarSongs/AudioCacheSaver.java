package com.elrizo.RaftaarSongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: finished under a later issue.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
