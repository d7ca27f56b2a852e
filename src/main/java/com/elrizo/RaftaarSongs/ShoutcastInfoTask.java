package com.elrizo.RaftaarSongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's figures from its Shoutcast server's /7.html: current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and song title, comma-separated.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    /** Shoutcast answers 7.html only to a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    public ShoutcastInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        query = params[0];
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(query);
            connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try(InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[1024];
                for(int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return parse(body.toString("UTF-8"));
        } catch(IOException e) {
            return null;
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The figures in a 7.html page, or null if it doesn't hold them; the song title may contain commas. */
    static StreamInfo parse(String html) {
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if(fields.length < 7) {
            return null;
        }
        try {
            final StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6];
            return info;
        } catch(NumberFormatException e) {
            return null;
        }
    }
}
