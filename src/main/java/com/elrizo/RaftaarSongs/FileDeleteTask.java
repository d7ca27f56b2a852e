package com.elrizo.RaftaarSongs;

import android.os.AsyncTask;

// SKELETON: finished under issue 6.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    public FileDeleteTask(DeleteCallback callback) { }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
