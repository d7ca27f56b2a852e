package com.elrizo.RaftaarSongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: finished under a later issue.
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
