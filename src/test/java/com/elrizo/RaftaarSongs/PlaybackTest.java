/*
 * Drives the player screen through its buttons, list rows, seek bar and menu items, then checks
 * the result in two places: on AudioService (state, current index, position, repeat and shuffle
 * modes) and on the screen (track title, times, and which of play and pause is showing). Each test
 * gets a fresh Host with the screen already open and its service fetched. The click, tapRow and
 * choose helpers settle the host before the test asserts, and host.advance moves time on to reach
 * a track's end. Tests that need another playlist save it and reopen the screen.
 */
package com.elrizo.RaftaarSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Playing the playlist from the screen's controls, through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * JUnit builds one instance per test method, so each test gets its own Host and no playback
     * state carries over between tests.
     */
    private final Host host = new Host();
    private Audioplayer_1581370079_4c52105340 activity;
    private AudioService service;

    @Before
    public void openScreen() {
        activity = host.openScreen().get();
        service = host.service(AudioService.class);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out. A caller
        // must scroll to the row first, as the go-to test does for row 25.
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /**
     * The screen stores REPEAT_MODE and PLAYLIST_MODE in this preferences file, and the tests read
     * those keys back. Mode 0 is MODE_PRIVATE.
     */
    private android.content.SharedPreferences prefs() {
        return activity.getSharedPreferences("com.elrizo.RaftaarSongs.AudioActivity", 0);
    }

    /**
     * "Playing" means the service and the screen agree: the state is Playing, the index and title
     * match, the pause button is visible and the play button is gone.
     */
    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveTheService() {
        tapRow(1);
        assertPlaying(1, "Placeholder Two");
        assertEquals("0:03", text(R.id.time_total));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time is hidden and comes back into view 500 ms later.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertPlaying(1, "Placeholder Two");

        ((SeekBar)activity.findViewById(R.id.seekbar)).setProgress(2000, false);
        shadowOf((SeekBar)activity.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
                .onProgressChanged((SeekBar)activity.findViewById(R.id.seekbar), 2000, true);
        host.settle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // paused, a tap on another row plays that track from its start
        click(R.id.pause);
        tapRow(0);
        assertPlaying(0, "Placeholder One");
        // Under 1000 ms shows the new track started near its beginning rather than at the 2000 ms
        // seek point reached on the other track.
        assertTrue(service.getCurrentPosition() < 1000);

        click(R.id.next);
        assertPlaying(1, "Placeholder Two");
        click(R.id.prev);
        assertPlaying(0, "Placeholder One");

        // The menu item goes straight to onOptionsItemSelected through a RoboMenuItem, without
        // inflating a menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void goToCurrentTrackScrollsTheListToItElseSaysThereIsNone() throws Exception {
        // Thirty rows that all use the same file make a list longer than the screen, so row 25 can
        // be scrolled out of view.
        final String[] files = new String[30], titles = new String[30], descriptions = new String[30], types = new String[30];
        for(int i = 0; i < 30; i++) {
            files[i] = "track_01.wav";
            titles[i] = "Row " + i;
            descriptions[i] = "";
            types[i] = "AUDIO";
        }
        host.savePlaylist(files, titles, descriptions, types);
        activity = host.openScreen().get();
        // The list is scrolled first because tapRow needs row 25 laid out.
        activity.layoutManager.scrollToPosition(25);
        host.settle();
        tapRow(25);
        assertPlaying(25, "Row 25");
        activity.layoutManager.scrollToPosition(0);
        host.settle();
        // A null holder proves row 25 is off screen before the go-to item has to bring it back.
        assertEquals(null, activity.recyclerView.findViewHolderForAdapterPosition(25));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        host.settle();
        assertTrue(activity.layoutManager.findFirstVisibleItemPosition() <= 25
                && 25 <= activity.layoutManager.findLastVisibleItemPosition());
        // When there is a current track, the item scrolls the list and shows no toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // With an empty playlist there is no current track, so the item only shows the toast.
        host.savePlaylist(new String[0], new String[0], new String[0], new String[0]);
        activity = host.openScreen().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayIntentNamingAPlaylistTheServiceDoesNotHoldHasItLoadedThenPlays() {
        // Clearing the service's playlist means the play intent must use its load PendingIntent
        // before it can play.
        service.setPlaylist(null);
        final Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        // Index 2 is the third track, which is why Placeholder Three is expected.
        play.putExtra("com.elrizo.RaftaarSongs.extra.TRACK_INDEX", 2);
        play.putExtra("com.elrizo.RaftaarSongs.extra.PLAYLIST_ID", "Audioplayer_1581370079_4c52105340/playlist_0");
        play.putExtra("com.elrizo.RaftaarSongs.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(host.app, 1,
                Audioplayer_1581370079_4c52105340_PlaylistManager.createLoadIntent(host.app, "Audioplayer_1581370079_4c52105340_playlist.json"), 0));
        host.app.startService(play);
        host.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Placeholder Three", service.getNowPlayingText());
    }

    @Test
    public void atATracksEndTheServiceFollowsTheRepeatMode() {
        // Each click steps the repeat mode. Starting from OFF, the first click gives ONE_TRACK,
        // the second ALL_TRACKS and the third OFF again.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        tapRow(0);
        // TRACK_MILLIS runs the track to its end. With ONE_TRACK the same track starts again.
        host.advance(Host.TRACK_MILLIS);
        assertPlaying(0, "Placeholder One");

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tapRow(2);
        // With ALL_TRACKS, the end of the last track (2) wraps around to track 0.
        host.advance(Host.TRACK_MILLIS);
        assertPlaying(0, "Placeholder One");

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // With OFF, track 0 ends into track 1, and the end of the last track leaves the service
        // Stopped.
        host.advance(Host.TRACK_MILLIS);
        assertPlaying(1, "Placeholder Two");
        tapRow(2);
        host.advance(Host.TRACK_MILLIS);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void shuffleOrderIsFollowedByTheServiceAndRemembered() {
        click(R.id.indicator_shuffle);
        final Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // Fixing the shuffle order makes the next tracks known in advance: after track 2 comes 0,
        // then 1.
        playlist.shuffleOrder = new java.util.ArrayList<>(java.util.List.of(2, 0, 1));
        tapRow(2);
        host.advance(Host.TRACK_MILLIS);
        assertPlaying(0, "Placeholder One");
        host.advance(Host.TRACK_MILLIS);
        assertPlaying(1, "Placeholder Two");

        // Reopening the screen against the same service shows that shuffle mode is kept.
        final Audioplayer_1581370079_4c52105340 again = host.openScreen().get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        again.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsTextNamingTheTrack() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Placeholder One", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tapRow(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Placeholder Two", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from row 2's context menu (item 4) names that row's track, not the one playing.
        Host.choose(activity, 2, 4);
        assertEquals("Listening to Placeholder Three", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
