package com.elrizo.RaftaarSongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: finished under a later issue.
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
