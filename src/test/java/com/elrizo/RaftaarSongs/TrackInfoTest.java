/*
 * Checks the track-info item of a row's context menu against a local AudioHostServer: an asset
 * row, a remote row, a live stream whose figures come from the server's listener counts, and
 * failure once the server is stopped. Each trackInfo call opens a new screen and returns the
 * latest dialog. text returns null for hidden fields, so hidden sections are checked with
 * assertNull.
 */
package com.elrizo.RaftaarSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import audiohost.AudioHostServer;

/** Track info from a row's context menu: the info dialog for each kind of track, else the error toast. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Host host;
    private AudioHostServer server;

    @Before
    public void savePlaylist() throws Exception {
        host = new Host();
        // Port 0 lets the system choose a free port, and each row's address is then built with
        // url().
        server = new AudioHostServer(0, new File("src/main/assets/Audioplayer_1581370079_4c52105340/playlist_0"));
        // The rows are an asset, a remote file and a live stream, each with its own description
        // for the dialog to show.
        host.savePlaylist(new String[] { "track_01.wav", server.url("/audio/track_02.wav"), server.url("/live") },
                new String[] { "Asset", "Remote", "Live" },
                new String[] { "From the assets", "From the host", "On air" },
                new String[] { "AUDIO", "AUDIO", "LIVE_STREAM" });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Opens the screen, chooses "track info" on a row and lets it run; the dialog shown last. A new screen each
     * time: Robolectric's Activity calls onPrepareDialog only when it creates a dialog, not on each showDialog.
     */
    private Dialog trackInfo(int row) {
        final Audioplayer_1581370079_4c52105340 activity = host.openScreen().get();
        // Item 6 of the row's context menu is the track-info entry.
        Host.choose(activity, row, 6);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        final TextView view = (TextView)dialog.findViewById(id);
        // A view that is not VISIBLE gives null, so a hidden section reads the same as an absent
        // value.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void assetAndRemoteFileShowTitleAndDescription() {
        Dialog dialog = trackInfo(0);
        assertEquals("Asset", text(dialog, R.id.title_text));
        assertEquals("From the assets", text(dialog, R.id.description_text));
        dialog = trackInfo(1);
        assertEquals("Remote", text(dialog, R.id.title_text));
        assertEquals("From the host", text(dialog, R.id.description_text));
        // A remote file has no stream figures, so that section is hidden.
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws Exception {
        // A real listener is held open while the info is fetched. The server counts it before
        // sending headers, so once one byte has been read the count of 1 is in place.
        final HttpURLConnection listener = (HttpURLConnection)new URL(server.url("/live")).openConnection();
        try(InputStream in = listener.getInputStream()) {
            in.read();
            final Dialog dialog = trackInfo(2);
            final String nl = System.lineSeparator();
            // the song title holds a comma
            assertEquals("Live" + nl + nl + AudioHostServer.SONG_TITLE, text(dialog, R.id.title_text));
            // Each figure comes from the held listener: one current, one unique and a peak of 1.
            assertEquals("Server is online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl
                    + "Max listeners: " + AudioHostServer.MAX_LISTENERS + nl
                    + "Bitrate: " + AudioHostServer.BITRATE + " kbps", text(dialog, R.id.shoutcast_text));
            assertEquals("On air", text(dialog, R.id.description_text));
        } finally {
            // Disconnecting ends the stream, and the server's current count drops back down.
            listener.disconnect();
        }
    }

    @Test
    public void remoteFileAndLiveStreamEndInTheErrorToastWithTheServerStopped() {
        server.stop();
        // no info dialog: the last one is the progress dialog
        assertNull(trackInfo(1).findViewById(R.id.title_text));
        // Each failed row adds one toast, so the count rises to 1 and then to 2.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(trackInfo(2).findViewById(R.id.title_text));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());
    }
}
