package com.elrizo.RaftaarSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback, on the main thread, whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for(String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if(callback != null) {
            callback.onComplete(deleted);
        }
    }
}
