/*
 * Handles each intent on the IntentService worker thread. It picks the public folder for the sound
 * type and copies the bundled asset or remote file there, named by the URI's last path segment. It
 * then swaps in a new media store row for that path and makes it the default for the type. A local
 * broadcast follows: RINGTONE_SET when the insert returned a URI, ERROR when it returned null or
 * an IOException or SecurityException was caught.
 */
package com.elrizo.RaftaarSongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * <p>Background intent service that copies a track's audio into the public ringtones, notifications or
 * alarms folder, adds it to the media store and sets it as that default sound.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra("com.elrizo.RaftaarSongs.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.elrizo.RaftaarSongs.SetRingtoneService.AUDIO_FOLDER");
        // With no type extra the intent is treated as a ringtone request.
        final int type = intent.getIntExtra("com.elrizo.RaftaarSongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String action = "com.elrizo.RaftaarSongs.SetRingtoneService.ERROR";
        try {
            // Any type other than alarm or notification, including an unknown value, is written to
            // the ringtones folder.
            final String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is ignored. If the folder is missing, the FileOutputStream below
            // throws FileNotFoundException, which is caught as an IOException.
            dir.mkdirs();
            final String fileName = Uri.parse(item.uri).getLastPathSegment();
            // A file of the same name is overwritten. For example, two tracks whose URIs both end
            // in /song.mp3 share one file.
            final File file = new File(dir, fileName);

            // an asset in the playlist's folder, as the screen opens it, else a remote file
            final InputStream in = item.isRemote() ? new URL(item.uri).openStream()
                    : getAssets().open(item.getAssetPath(folder));
            // Try-with-resources closes both streams even when a read or write fails partway.
            try(InputStream input = in; OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for(int n; (n = input.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }

            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file name's extension and may be null for an
            // unrecognised one.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // the media store keeps one row per file: drop the one an earlier copy left
            final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            final Uri ringtoneUri = getContentResolver().insert(contentUri, values);
            // A null insert leaves action as ERROR and the default sound unchanged.
            if(ringtoneUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
                action = "com.elrizo.RaftaarSongs.SetRingtoneService.RINGTONE_SET";
            }
        } catch(IOException | SecurityException e) {
            Log.w(TAG, "unable to set " + item.uri + " as sound type " + type, e);
        }

        // The action is ERROR unless the default sound was set above.
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
