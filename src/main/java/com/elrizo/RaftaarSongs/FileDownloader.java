/*
 * Downloads one file per queued request on the IntentService worker thread, streaming the HTTP
 * body into TO_PATH. Each stage is reported as a local broadcast that repeats FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME from the request. Two threads share cancellation through the cancelled
 * set. onStartCommand, on the main thread, marks an address at once, and the read loop checks the
 * set between chunks. The CANCEL request itself unmarks the address when the worker reaches it in
 * the queue.
 */
package com.elrizo.RaftaarSongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and broadcasts DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR. A response whose type is in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL
 * action stops the download of its FROM_URI, whether it runs or waits in the queue; a stopped download
 * leaves no file.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.elrizo.RaftaarSongs.FileDownloader.action.CANCEL";

    // addresses a CANCEL has stopped; each is cleared when its CANCEL comes off the queue, after the downloads before it
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set in onCreate, which runs before any request is handled.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Marking here rather than in onHandleIntent is what reaches a download already
            // running: the worker is busy with it and would see the CANCEL intent only after it
            // ends.
            cancelled.add(intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            // Without an intent there is no request to act on.
            return;
        }
        final String fromUri = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FROM_URI");
        if(ACTION_CANCEL.equals(intent.getAction())) {
            // Example: with the queue [download X, CANCEL X, download X], the first download is
            // stopped or refused and the last runs normally, because the mark is gone by the time
            // the worker reaches it.
            cancelled.remove(fromUri);
            return;
        }
        // A download queued before its CANCEL is refused with no connection and no file.
        if(cancelled.contains(fromUri)) {
            broadcaster.sendBroadcast(newBroadcast("CANCELLED", intent));
            return;
        }
        final File file = new File(intent.getStringExtra("com.elrizo.RaftaarSongs.extra.TO_PATH"));
        broadcaster.sendBroadcast(newBroadcast("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 ends with an ERROR carrying the code and message. No file
            // exists yet, since the output stream opens only further down.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                sendError(intent, getString(R.string.download_failed, connection.getResponseCode() + " " + connection.getResponseMessage()));
                return;
            }
            final String type = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra("com.elrizo.RaftaarSongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lower-cased: "Text/HTML;
            // charset=utf-8" becomes "text/html". The list entries must already be lower-case to
            // match.
            if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, getString(R.string.download_refused_type, type));
                return;
            }

            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
            // reports that -1.
            final long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS; after that at most one
            // is sent every 250 ms.
            long lastProgressTime = 0;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                // The cancel check comes before read, so a cancel stops the loop at the next
                // 8192-byte chunk without waiting for more data; otherwise the loop ends when read
                // returns -1.
                for(int count; !cancelled.contains(fromUri) && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    if(System.currentTimeMillis() - lastProgressTime >= 250) {
                        lastProgressTime = System.currentTimeMillis();
                        final Intent progress = newBroadcast("PROGRESS", intent);
                        progress.putExtra("com.elrizo.RaftaarSongs.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.elrizo.RaftaarSongs.extra.TOTAL_BYTES", total);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
            // Reached after try-with-resources has closed both streams, so the partial file is
            // deleted once nothing writes to it.
            if(cancelled.contains(fromUri)) {
                file.delete();
                broadcaster.sendBroadcast(newBroadcast("CANCELLED", intent));
                return;
            }

            // The autoplay extras are copied only onto DOWNLOADED, the one outcome a player can
            // act on.
            final Intent downloaded = newBroadcast("DOWNLOADED", intent);
            downloaded.putExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY", intent.getBooleanExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY", false));
            downloaded.putExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY_INTENT", (PendingIntent)intent.getParcelableExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY_INTENT"));
            broadcaster.sendBroadcast(downloaded);
        } catch(IOException e) {
            // Also covers failures while reading or writing and removes a partly written file;
            // delete just returns false when the file was never created.
            file.delete();
            sendError(intent, getString(R.string.download_failed, e.toString()));
        } finally {
            // Runs on every return above as well, releasing the connection whatever the outcome.
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String message) {
        final Intent error = newBroadcast("ERROR", request);
        error.putExtra("com.elrizo.RaftaarSongs.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(error);
    }

    /** A broadcast of the given kind about the request's download. */
    private static Intent newBroadcast(String kind, Intent request) {
        // The kind becomes the action's last segment, as in broadcast.PROGRESS; CATEGORY_DEFAULT
        // lets filters that list that category receive it.
        final Intent intent = new Intent("com.elrizo.RaftaarSongs.FileDownloader.broadcast." + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.FROM_URI", request.getStringExtra("com.elrizo.RaftaarSongs.extra.FROM_URI"));
        intent.putExtra("com.elrizo.RaftaarSongs.extra.TO_PATH", request.getStringExtra("com.elrizo.RaftaarSongs.extra.TO_PATH"));
        intent.putExtra("com.elrizo.RaftaarSongs.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.elrizo.RaftaarSongs.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
