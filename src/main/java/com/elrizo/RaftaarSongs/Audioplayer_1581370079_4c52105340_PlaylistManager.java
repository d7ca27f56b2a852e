/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through LocalBroadcastManager. The intent
 * action picks the branch in onHandleIntent. Load reads a file through a PlaylistLoader and checks
 * its age, expand fills in the static shared playlist from string-array resources, and save writes
 * the shared playlist out. Each status change is kept both in a volatile field and in private
 * SharedPreferences, so static helpers can query progress from other components. A CANCEL intent
 * is seen in onStartCommand on the main thread, before queueing, and sets the volatile flags the
 * worker checks.
 */
package com.elrizo.RaftaarSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Background task intent service to load and save a playlist asynchronously, in a background thread.
 */
public class Audioplayer_1581370079_4c52105340_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate, which Android runs before any intent reaches onHandleIntent, so the
     * broadcast helpers use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written only through setStatus, so the field and the stored preference copy stay in step;
     * broadcastError and onDestroy read this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL and read on the worker thread. It is never reset, so any
     * later request this instance handles is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Hold the objects of the latest operation so the main thread (onStartCommand, onDestroy) can
     * cancel them while the worker runs; savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Hands playlists between callers and the service: EXPAND and SAVE read it, and a successful
     * load or expand replaces it before broadcasting.
     */
    private static Playlist sharedPlaylist;

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Default constructor creates service with a background thread named after this class.
     */
    public Audioplayer_1581370079_4c52105340_PlaylistManager() {
        super("Audioplayer_1581370079_4c52105340_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();

        // Get a reference to the v4 local broadcast manager.
        // We use the local broadcast manager for intra-process communication.  This ensures that
        // broadcast intents are not visible to other applications in Android.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress keeps its loader running so the write is not abandoned midway, while an
     * expander is cancelled in every case.
     */
    @Override public void onDestroy() {
        boolean saving = (status == PlaylistStatus.SAVING);

        // If the loader is running, cancel it
        if (!saving && loader != null) {
            // Only pending or running loaders are flipped, so a finished or failed state stays as
            // the worker left it.
            if (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // If the expander is running, cancel it
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread for each start before super queues the intent, so CANCEL takes
     * effect while an earlier request is still on the worker; the CANCEL intent is still queued
     * and ignored in onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents arrive one at a time on a single worker thread, so these branches never overlap with
     * each other.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86,400,000 ms, that is 24 hours; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel is detected three ways: the flag, the loader's own state, or an
                    // expander left cancelled by an earlier EXPAND in this instance.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {

                        // Null here means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and
                        // the STATUS extra tells receivers which.
                        if (playlist != null) {
                            // Upon successfully loading the file, broadcast status and continue.
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else {
                            // Broadcast appropriate message if unable to load the file
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // This overrides whatever loadPlaylist set; a FRESH playlist has already
                        // gone to AudioService.onPlaylistLoaded but is neither broadcast nor made
                        // shared.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if ("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the same playlist in use for the whole expansion even if
                // setSharedPlaylist is called meanwhile.
                Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.FILENAME");
                    // A missing filename passes the empty-string test, and savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else {
                        // Get all available expanded data
                        Resources res = getResources();
                        if (res != null) {
                            // A fresh expander per request, stored in the field so a CANCEL
                            // arriving now can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] maxFiles = res.getStringArray(filesResId);
                                String[] maxTitles = res.getStringArray(titlesResId);
                                String[] maxDescriptions = res.getStringArray(descriptionsResId);
                                String[] maxTrackTypes = res.getStringArray(trackTypesResId);

                                // Use the expander to generate full-length data.
                                expander.files = playlist.files;
                                expander.descriptions = playlist.descriptions;
                                expander.titles = playlist.titles;
                                expander.trackTypes = playlist.trackTypes;

                                expanded = expander.expand(maxFiles, maxTitles, maxDescriptions, maxTrackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancel during expansion wins even if
                    // expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is updated before the broadcast goes out and before any
                        // save.
                        AudioService.onPlaylistExpanded(expanded);

                        broadcastPlaylistExpanded(expanded);

                        // The save runs on the same worker thread, and its SAVING then SAVED or
                        // ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist, not one carried in the intent; a null playlist or
                // filename ends in ERROR_SAVING.
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when loading finished uncancelled, not FAILED, and within maxAge;
     * each path records its status, and the FRESH path also hands the playlist to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && (loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)) {
                    final long age = (now - loader.timestamp);

                    // If the max age attribute has been set, then check the playlist for staleness
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // Create the playlist object from the loaded data.
                        playlist = new Playlist(loader, this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a completed save returns early; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null) {
            if (!"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // Replacing the loader while status is SAVING is what lets onDestroy leave this
                // write running.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                    return;

                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast and other components reading it see the current value.
                editor.commit();
            }
        }
    }

    /**
     * Reads preferences rather than the field, so it works from any Context without a service
     * instance and gives UNKNOWN when nothing was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * The value stays as last written until another request changes it, even after the service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Max age 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1581370079_4c52105340_PlaylistManager.class);

        intent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // Broadcast that the playlist loaded successfully
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending so a receiver calling getSharedPlaylist sees the new playlist.
        setSharedPlaylist(playlist);

        broadcastIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Broadcast that the playlist has been expanded
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        setSharedPlaylist(playlist);

        broadcastIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        // Broadcast that the playlist has been saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra comes from the field, so each caller sets the status first; filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared prefix of the action and broadcast strings; the extra keys use a different prefix and
     * do not start with it.
     */
    public static String getActionPrefix() {
        return "com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.";
    }
}
