/*
 * Opens the player screen under Robolectric and watches the playlist manager's local broadcasts to
 * see whether the playlist is expanded from assets, loaded from the saved JSON file, or refused. A
 * saved file is reused while its timestamp is less than a day old; otherwise, or when the file is
 * missing, the playlist is expanded again and saved. Other tests start the manager's LOAD, CANCEL
 * and EXPAND requests directly to check the status it keeps and reports. One test checks that
 * stopping the screen writes the file back.
 */
package com.elrizo.RaftaarSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Opening the player screen, and the playlist manager that loads, expands and saves its playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * The playlist file kept in the app's files.
     */
    private static final String FILE = "Audioplayer_1581370079_4c52105340_playlist.json";
    /**
     * Prefix of the manager's actions: requests add action.*, broadcasts add broadcast.*.
     */
    private static final String ACTION = "com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.";

    private final Host host = new Host();

    private static List<String> rowTitles(Audioplayer_1581370079_4c52105340 activity) {
        final List<String> titles = new ArrayList<>();
        // Only the rows RecyclerView has laid out as children are read, in child order.
        for(int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            titles.add(((TextView)activity.recyclerView.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private List<String> broadcasts(String... actions) {
        final List<String> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter lists every category it carries, so broadcasts sent
        // with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for(String action : actions) {
            filter.addAction(ACTION + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Each entry is the action's last segment plus the STATUS extra, as in
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; a missing extra shows as null.
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // The list fills as broadcasts arrive, so callers keep it and check it after acting.
        return received;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistThenTheNextStartLoadsIt() throws Exception {
        final List<String> received = broadcasts("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED");
        final ActivityController<Audioplayer_1581370079_4c52105340> first = host.openScreen();
        final Audioplayer_1581370079_4c52105340 activity = first.get();
        assertEquals("Raftaar Songs", activity.getTitle().toString());
        assertEquals(List.of("Placeholder One", "Placeholder Two", "Placeholder Three"), rowTitles(activity));
        assertEquals("no track", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
        // No file on the first start: the load fails with NOT_FOUND, then the playlist is expanded
        // and saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null"), received);
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        // The first screen is destroyed and settled before the second opens, so the second start
        // reads the saved file.
        first.pause().stop().destroy();
        host.settle();

        received.clear();
        host.openScreen();
        // Only LOADED this time, with no expansion.
        assertEquals(List.of("PLAYLIST_LOADED null"), received);
    }

    @Test
    public void aSavedPlaylistIsTakenWhileYoungerThanADayElseExpandedAgain() throws Exception {
        host.savePlaylist(new String[] { "track_01.wav" }, new String[] { "Saved" }, new String[] { "" }, new String[] { "AUDIO" });
        // A freshly saved one-track playlist is used as it is.
        assertEquals(List.of("Saved"), rowTitles(host.openScreen().get()));

        final File file = host.app.getFileStreamPath(FILE);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 25 × 60 × 60 × 1000 = 90,000,000 ms, an hour past a day, so the file counts as stale and
        // the three placeholder tracks are expanded again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(3, rowTitles(host.openScreen().get()).size());
    }

    @Test
    public void refreshExpandsThePlaylistAgainShowingProgressUntilTheManagerReportsBack() {
        final Audioplayer_1581370079_4c52105340 activity = host.openScreen().get();
        final MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        final List<String> received = broadcasts("PLAYLIST_EXPANDED");

        // The refresh item's action view stays expanded while the manager works and collapses once
        // PLAYLIST_EXPANDED has come.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(List.of("PLAYLIST_EXPANDED null"), received);
    }

    @Test
    public void theManagerReportsErrorsAndCancellationAndKeepsItsStatus() throws Exception {
        final List<String> received = broadcasts("ERROR");
        // An empty file name fails the load with ERROR_LOADING.
        host.app.startService(Audioplayer_1581370079_4c52105340_PlaylistManager.createLoadIntent(host.app, ""));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1581370079_4c52105340_PlaylistManager.getStatus(host.app));

        // an unreadable file fails the load: the status says so, and no longer LOADING
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        host.app.startService(Audioplayer_1581370079_4c52105340_PlaylistManager.createLoadIntent(host.app, FILE));
        host.settle();
        // Across both failed loads only one ERROR_LOADING broadcast arrives, as the list checked
        // below requires.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1581370079_4c52105340_PlaylistManager.getStatus(host.app));

        // A CANCEL followed by a load makes that load end as CANCELLED_LOADING.
        host.app.startService(new Intent(ACTION + "action.CANCEL", null, host.app, Audioplayer_1581370079_4c52105340_PlaylistManager.class));
        host.app.startService(Audioplayer_1581370079_4c52105340_PlaylistManager.createLoadIntent(host.app, FILE));
        host.settle();
        assertEquals(List.of("ERROR ERROR_LOADING", "ERROR CANCELLED_LOADING"), received);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1581370079_4c52105340_PlaylistManager.getStatus(host.app));

        // an expansion after the cancel is reported cancelled, once
        final Playlist.Builder builder = new Playlist.Builder(host.app);
        // Built from the bundled asset path and shared with the manager, so EXPAND has a playlist
        // to work on.
        builder.path = "Audioplayer_1581370079_4c52105340/playlist_0";
        Audioplayer_1581370079_4c52105340_PlaylistManager.setSharedPlaylist(builder.build());
        host.app.startService(new Intent(ACTION + "action.EXPAND", null, host.app, Audioplayer_1581370079_4c52105340_PlaylistManager.class));
        host.settle();
        // The cancel carries over to this EXPAND, which reports CANCELLED_EXPANDING.
        assertEquals(List.of("ERROR ERROR_LOADING", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), received);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1581370079_4c52105340_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void stoppingTheScreenSavesItsPlaylist() throws Exception {
        final ActivityController<Audioplayer_1581370079_4c52105340> controller = host.openScreen();
        final File file = host.app.getFileStreamPath(FILE);
        // Deleting the file first shows that the write checked below comes from stopping the
        // screen, not from opening it.
        assertTrue(file.delete());
        controller.pause().stop();
        host.settle();
        // Placeholder Three is the last expanded track, so the whole list was written.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Placeholder Three"));
    }
}
