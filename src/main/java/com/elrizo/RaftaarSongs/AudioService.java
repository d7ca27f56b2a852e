/*
 * Plays a playlist's tracks in a background service, one MediaPlayer per track, driven by action
 * intents to onStartCommand and by the player's prepared, completion and error callbacks.
 * playCurrentTrack picks the track's source: an asset file, a downloaded copy found in the
 * "audio_cache.dat" cache map, or the remote address. It then announces the track and prepares it
 * asynchronously, and onPrepared starts playback. Every state change goes through setState, which
 * copies the state into the playlist and broadcasts it locally. A PLAY intent for a playlist the
 * service does not hold fires that playlist's load intent and records the wanted id and index. The
 * static deliverPlaylist hook then finds the running instance through a weak reference and resumes
 * on the main thread.
 */
package com.elrizo.RaftaarSongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist in the background with MediaPlayer, and tells the screen what it does through local
 * broadcasts. At a track's end it moves on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped until a track is set up, Preparing while prepareAsync runs, then Playing or Paused;
     * only Playing and Paused count as prepared for duration, position and seeking.
     */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * The live instance between onCreate and onDestroy, used by the static playlist hooks; being
     * weak, this static field does not by itself keep a destroyed service reachable.
     */
    private static WeakReference<AudioService> runningService = new WeakReference<>(null);

    /** Position, in milliseconds, to seek to once the track is prepared, if restoring positions. */
    public int pendingSeekPosition;
    /**
     * Set from outside through setRestorePosition; onPrepared seeks to pendingSeekPosition only
     * while this is true.
     */
    private boolean restorePosition;
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * Null before the first track and after releasePlayer; playCurrentTrack makes a new one for
     * every track.
     */
    private MediaPlayer player;
    // the track the player holds, and whether it comes over the network rather than from the download cache
    private AudioItem playerItem;
    /**
     * Set only when a non-asset track is set up, so it keeps its last value while an asset plays.
     */
    private boolean streaming;
    private LocalBroadcastManager broadcaster;
    /**
     * Bound to the main looper: deliverPlaylist posts here so the playlist fields change on the
     * same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // a PLAY intent named a playlist that is being loaded for it
    private String awaitedPlaylistId;
    /**
     * -1 leaves the loaded playlist's own current index in place, because setCurrentIndex ignores
     * invalid indexes.
     */
    private int awaitedTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published so onPlaylistLoaded and onPlaylistExpanded, which are static, can reach this
        // instance.
        runningService = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance that has already registered
        // keeps its entry.
        if(runningService.get() == this) {
            runningService = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent matches no action and just returns START_NOT_STICKY.
        final String action = (intent != null) ? intent.getAction() : null;
        // The action string is the receiver of equals, so a null action gives false instead of
        // throwing.
        if(getPlayAction().equals(action)) {
            play(intent);
        } else if(getPauseAction().equals(action)) {
            // PAUSE toggles: it pauses while playing and resumes while paused; in Stopped or
            // Preparing it does nothing.
            if(state == State.Playing) {
                player.pause();
                setState(State.Paused);
            } else if(state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else if(getStopAction().equals(action)) {
            stop();
        } else if(getNextAction().equals(action)) {
            // MANUAL, so a one-track repeat still moves on; at the end of a playlist that is not
            // repeating all tracks nothing happens.
            if(playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                playCurrentTrack();
            }
        } else if(getPreviousAction().equals(action)) {
            if(playlist != null && playlist.moveToPrevious()) {
                playCurrentTrack();
            }
        }
        // The system does not recreate this service after killing it unless start intents are
        // still pending.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // -1 when the extra is absent, which below means resume, or keep the current track.
        final int index = intent.getIntExtra("com.elrizo.RaftaarSongs.extra.TRACK_INDEX", -1);
        final String playlistId = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.PLAYLIST_ID");
        // A first or different playlist must be loaded before anything plays; a PLAY for the same
        // id goes on with the held playlist.
        if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // have the playlist loaded first: it arrives through onPlaylistLoaded()
            final PendingIntent loadIntent = intent.getParcelableExtra("com.elrizo.RaftaarSongs.extra.PLAYLIST_LOAD_INTENT");
            if(loadIntent != null) {
                // Recorded before send so deliverPlaylist can recognise the playlist when it
                // arrives; the wait is cleared again if the pending intent was cancelled.
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = index;
                try {
                    loadIntent.send();
                } catch(PendingIntent.CanceledException e) {
                    awaitedPlaylistId = null;
                }
            }
            // Returns in every case here, so without a load intent this PLAY does nothing.
            return;
        }
        if(playlist == null) {
            return;
        }
        // Resumes instead of restarting when paused and the request names no track or the one the
        // player holds: paused on track 2, PLAY with index 2 or -1 resumes, while index 3 starts
        // track 3 afresh.
        if(state == State.Paused && (index == -1 || ObjectUtils.equal(playlist.getItem(index), playerItem))) {
            player.start();
            setState(State.Playing);
            return;
        }
        // An invalid index, such as -1 while not paused, keeps the current index, so the current
        // track starts again from the top.
        playlist.setCurrentIndex(index);
        playCurrentTrack();
    }

    private void playCurrentTrack() {
        final AudioItem item = playlist.getCurrentItem();
        // A current index outside the list, for example -1 in an empty playlist, stops the
        // service.
        if(item == null) {
            stop();
            return;
        }

        // The old player is released before the new one is made, so only one player holds audio at
        // a time.
        releasePlayer();
        playerItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if(item.isAsset()) {
                final AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken what it needs by the time it returns, so the descriptor
                // can be closed here.
                fd.close();
            } else {
                // a downloaded copy in the screen's cache plays instead of the stream
                final AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
                final String cachedPath = (cache != null && cache.isCached(item.uri)) ? cache.getPath(item.uri) : "";
                // The cached file is used only if the map marks the address cached and the file
                // really exists; otherwise the address itself is played and streaming is true.
                streaming = !(cachedPath.length() > 0 && new File(cachedPath).isFile());
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
        } catch(IOException e) {
            // Goes through the normal error path, so the screen receives the ERROR broadcast and
            // the state becomes Stopped.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }

        // Listeners hear Preparing, then the new index and title, before prepareAsync; onPrepared
        // or onError follows later.
        setState(State.Preparing);
        Intent trackChanged = newBroadcast("com.elrizo.RaftaarSongs.broadcast.TRACK_CHANGED");
        trackChanged.putExtra("com.elrizo.RaftaarSongs.extra.TRACK_INDEX", playlist.getCurrentIndex());
        broadcaster.sendBroadcast(trackChanged);
        Intent textChanged = newBroadcast("com.elrizo.RaftaarSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
        // The state is already Preparing here, so getNowPlayingText returns the title rather than
        // "".
        textChanged.putExtra("com.elrizo.RaftaarSongs.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(textChanged);
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Ends the whole service, as after the last track or an empty playlist.
        stopSelf();
    }

    private void releasePlayer() {
        if(player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek applies only on the first prepare after a position was stored; clearing it
        // either way makes the following track start at 0.
        if(restorePosition && pendingSeekPosition > 0) {
            mp.seekTo(pendingSeekPosition);
        }
        pendingSeekPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED lets ONE_TRACK replay the same track; at the end of the list without
        // ALL_TRACKS the service stops.
        if(playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read before the player is released, for the message; the title is "" when there is no
        // current track.
        final AudioItem item = getCurrentItem();
        releasePlayer();
        setState(State.Stopped);
        Intent error = newBroadcast("com.elrizo.RaftaarSongs.broadcast.ERROR");
        error.putExtra("com.elrizo.RaftaarSongs.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, item != null ? item.title : ""));
        broadcaster.sendBroadcast(error);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if(playlist != null) {
            // Copied into the playlist so code holding the playlist can read the player's state
            // without the service.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("com.elrizo.RaftaarSongs.broadcast.STATE_CHANGED");
        intent.putExtra("com.elrizo.RaftaarSongs.extra.STATE", newState.name());
        intent.putExtra("com.elrizo.RaftaarSongs.extra.PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's intent filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Hands the service a playlist that the playlist manager has loaded. */
    static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /** Hands the service a playlist that the playlist manager has expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    // the manager calls from its worker thread; a PLAY intent may be waiting for this playlist
    private static void deliverPlaylist(final Playlist delivered) {
        // Nothing happens when no service is running or the delivered playlist is null.
        final AudioService service = runningService.get();
        if(service != null && delivered != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    // Only the awaited playlist is taken; any other, or a second delivery after
                    // the wait was cleared, is ignored.
                    if(delivered.id != null && delivered.id.equals(service.awaitedPlaylistId)) {
                        service.awaitedPlaylistId = null;
                        service.playlist = delivered;
                        // The awaited index applies if valid; otherwise the playlist keeps the
                        // current index it came with.
                        delivered.setCurrentIndex(service.awaitedTrackIndex);
                        service.playCurrentTrack();
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return "com.elrizo.RaftaarSongs.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.elrizo.RaftaarSongs.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.elrizo.RaftaarSongs.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.elrizo.RaftaarSongs.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.elrizo.RaftaarSongs.audio.action.PREVIOUS";
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** True once the current track is ready to play: while it plays or is paused. */
    public boolean isPrepared() {
        // Preparing is left out, so duration and position stay -1 until onPrepared has run.
        return state == State.Playing || state == State.Paused;
    }

    /** True when the current track comes over the network. */
    public boolean isStreaming() {
        final AudioItem item = getCurrentItem();
        // isRemote rules out asset tracks, since streaming may still hold the value from an
        // earlier remote track.
        return item != null && item.isRemote() && streaming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    /** The title of the track being played, or "" when stopped. */
    public String getNowPlayingText() {
        final AudioItem item = getCurrentItem();
        return (state != State.Stopped && item != null) ? item.title : "";
    }

    public void setRestorePosition(boolean restorePosition) {
        this.restorePosition = restorePosition;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getDuration() {
        // -1 while no track is prepared, because the player cannot report a duration before then.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if(isPrepared()) {
            player.seekTo(position);
            Intent intent = newBroadcast("com.elrizo.RaftaarSongs.broadcast.POSITION_CHANGED");
            intent.putExtra("com.elrizo.RaftaarSongs.extra.SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        } else {
            // Before preparation the position is only stored; onPrepared applies it if
            // restorePosition is set, else drops it.
            pendingSeekPosition = position;
        }
    }
}
