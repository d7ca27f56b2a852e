/*
 * Runs a music player screen: it shows a playlist in a RecyclerView, drives a separately bound
 * playback service and an audio cache service, and offers per-track actions such as playing,
 * downloading, sharing, showing track info and setting a track as ringtone, notification or alarm
 * sound. When the playlist is not expandable it is built at once from string-array resources. When
 * it is expandable, the playlist manager service loads or expands it and reports back through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * the broadcast receivers, and onStop unbinds them and unregisters the receivers. The service may
 * hold its own Playlist object, so many actions first compare it with isSamePlaylist, and
 * syncPlaylistToService carries the service's current track over when a fresh copy arrives.
 * Shuffle and repeat modes are stored in shared preferences and pushed to both this screen's
 * playlist and the service's.
 */
package com.elrizo.RaftaarSongs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Registers itself as the click listener for the control buttons found in onCreate and as the
 * adapter's item-click and context-menu listener, so onClick, onItemClick and
 * onCreateItemContextMenu all land back in this class and share its fields.
 */
public class Audioplayer_1581370079_4c52105340 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean featureEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable hands
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();
    /**
     * Background color of the control bar, taken from the toolbar swatch in onToolbarSwatchReady
     * whenever that swatch is not -1.
     */
    private int controlsColor;
    /**
     * Text last passed to setStatusText, kept even when the title view is missing. It is saved
     * with the instance state and compared with the no_track string to decide whether the title
     * should take the service's now-playing text.
     */
    private String statusText;
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 if no entry matches, and it is passed to ActivityTitles.getTitle for the fallback share
     * text.
     */
    int parentIndex = -1;

    /**
     * Cache reconciliation task, started each time the cache service connects, then cancelled and
     * dropped in onStop.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Content view of the track info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, saved with the instance state and reapplied by
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; onPrepareDialog hides each section whose text is null
     * or empty, and all six are written to and read back from the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog (id 3) is up, and
     * saved as a parcelable so a recreated activity can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it skips the network query and
     * shows only its title. Volatile, so a write from any thread is seen by the UI thread that
     * reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it decides whether onRestart reloads the playlist and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Asks the next refreshPlaylistView or service connection to start track 0; cleared once that
     * happens.
     */
    private boolean startPlaybackPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu; null until the menu exists or when refresh is
     * not offered, which is why showRefreshProgress may have to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu shows
     * the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and restored
     * from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; saved so a recreated activity records the
     * dialog's scroll offset and loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. It may be replaced by the service's own instance on connection,
     * or by the playlist manager's shared playlist when a load or expansion finishes.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track index held across a
     * permission prompt; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Single toast reused by showToast, so quick taps replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls: primaryColor for the main controls and active indicators,
     * secondaryColor for inactive indicators. applyToolbarColors recomputes them when a theme or
     * swatch color is available.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bind
     * request still waiting for it; onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates one context menu entry and its handler; all of them start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink timer applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, on the main thread, so callbacks from the
     * background info tasks post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Local broadcast receivers, created and registered in onStart only when null, then
     * unregistered and nulled in onStop, so each is registered at most once at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcaster;

    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; it starts once both the playlist and
     * the service are ready, and is then cleared.
     */
    private int autoPlayTrackIndex = -1;


    /**
     * Set from the binder on connection; onServiceDisconnected leaves it in place, and only
     * onDestroy clears it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is set when the cache service connects, and cacheBinding when onStart has
     * requested the bind.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Receives the playback service. On connection it redraws the controls, reconciles the
     * screen's playlist with the service's, then starts any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the checks below allow for the
            // result being null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Draws the controls from the service's state at once, before the playlist
            // reconciliation below.
            refreshPlaybackUi();

            // A paused track of this playlist makes the current time blink, the same cue the
            // Paused broadcast gives.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if(blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist with its seek state reset. If the service
                // already holds the same playlist, this screen adopts the service's object so both
                // share one current index and shuffle order, and the adapter is pointed at it. A
                // different non-empty playlist is left in the service.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestorePosition(false);
                } else if(playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestorePosition(false);

                    @SuppressWarnings("unchecked")
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // do we need to start playing the track at this index?
                if(autoPlayTrackIndex >= 0) {
                    // An explicit autoplay index wins over a pending start at track 0; both are
                    // cleared so a later reconnect does not start playback again.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if(startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Redraws both indicators now that the service, and perhaps a replaced playlist, are
            // in place.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. On connection it moves the service onto the shared
     * audio_cache.dat file, queues a merge of this screen's own cache file, and starts the cache
     * reconciliation task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // switch the cache service over to the shared cache file
            boolean notFound = false;
            // When a cache map is loaded for another file, that file is saved and closed before
            // switching; when there is no current name, or no cache map at all, it switches
            // directly. The boolean differs between those paths and is passed through as given.
            if(audioCacheService.cacheMap != null) {
                if(!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                    if(audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                        audioCacheService.switchCache("audio_cache.dat", true);
                    } else {
                        audioCacheService.saveFile(audioCacheService.currentFileName);
                        audioCacheService.closeCache(audioCacheService.currentFileName);
                        audioCacheService.switchCache("audio_cache.dat", false);
                    }
                }
            } else {
                audioCacheService.switchCache("audio_cache.dat", false);
            }

            // merge this activity's own cache file into the shared one, unless it's known to be missing
            SharedPreferences prefs = audioCacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            // A notfound_ flag for this screen's cache file skips the merge, and so does the
            // service already being on that file.
            if(prefs != null) {
                notFound = prefs.getBoolean("notfound_"
                        .concat("Audioplayer_1581370079_4c52105340_cache.dat"), false);
            }
            if(!notFound && !"Audioplayer_1581370079_4c52105340_cache.dat".equals(audioCacheService.currentFileName)) {
                // The loader service is asked to merge this screen's cache file into the current
                // one and delete it afterwards.
                Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.elrizo.RaftaarSongs.extra.FILENAME",
                        "Audioplayer_1581370079_4c52105340_cache.dat");
                loaderIntent.putExtra("com.elrizo.RaftaarSongs.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loaderIntent);
            }

            // Started here rather than in onStart because its work reads audioCacheService, which
            // is only set by this callback.
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audioplayer_1581370079_4c52105340.this;
            playlistCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and cacheApi; audioCacheService keeps its reference.
            cacheBound = false;
            cacheApi = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /** {@inheritDoc} */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** {@inheritDoc} */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1581370079_4c52105340_activity_title);
    }

    /** {@inheritDoc} */
    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate scans to set parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the control buttons and list, restores saved track-info and menu state, reads any
        // autoplay request, then either asks the playlist manager for the playlist or builds it
        // from resources.
        super.onCreate(savedInstanceState);
        // Becomes true when the instance state shows the track info dialog or a pending fetch; it
        // makes the playlist load below pass a max age of 0.
        boolean lastWasTrackInfo = false;

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1581370079_4c52105340_activity_title);

        // play/pause buttons
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // The control bar lives in a ViewStub; NO_ID leaves the inflated root with the id from its
        // own layout, and the stub is hidden if inflation returns nothing.
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View infl = controlsStub.inflate();
            if(infl == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The lookup is lazy, matching updatePlayPauseButtons, which also fills these fields when
        // they are still null.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }

        // shuffle and repeat mode image buttons
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        // recycler view
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Kept in a field because saveListState, restoreListPosition and the go-to-current-track
        // action read and scroll it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // find parent activity and index
        if(this.parentIndex == -1) {
            // Matches "<package>.<entry>" against this class's full name; for package p, an entry
            // Audioplayer_1581370079_4c52105340 matches p.Audioplayer_1581370079_4c52105340. The
            // first match wins.
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            final String targetClassName = this.getClass().getName();
            String prefix = getPackageName() + ".";
            for(int i = 0, len = activityNames.length; i < len; i++) {
                String target = activityNames[i];
                if(targetClassName.equals(prefix + target)) {
                    parentIndex = i;
                    break;
                }
            }
        }

        // Restores what onSaveInstanceState wrote; the keys must match those in that method
        // exactly, including LastBad7Html.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastWasTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // start the task over if it was running
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as returning to track info; if the managed
            // progress dialog comes back, its onPrepareDialog starts the fetch again from this
            // item.
            if(pendingTrackItem != null) {
                lastWasTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back at once, before any service is bound.
            if(statusText != null) {
                setStatusText(statusText);
            }

            // These two flags and playlistExpandable decide whether the refresh item and its
            // spinner come back when the menu is rebuilt.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // see if the service sent us an intent
        final Intent intent = getIntent();
        // AutoPlayTrack defaults to -1, meaning no track should start by itself.
        if(intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startPlaybackPending = false;

        // While the manager is idle, an expandable playlist is loaded asynchronously and arrives
        // through PlaylistManagerReceiver; otherwise the playlist is built here and shown at once.
        if(!Audioplayer_1581370079_4c52105340_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if(playlistExpandable) {
                // The load below passes 24 * 60 * 60 * 1000, which is 86,400,000 ms.
                needRefreshAction = true;

                // accept a playlist up to 24 hours old unless we're coming back to the track info
                loadPlaylist(lastWasTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // create a playlist from our local data
                final Resources resources = this.getResources();

                // The same path and owner class are set in expandPlaylist, and the four resource
                // arrays are passed here in the order expandPlaylist names them by id: files,
                // titles, descriptions, types.
                final Playlist.Builder builder = new Playlist.Builder(Audioplayer_1581370079_4c52105340.this);
                builder.path = "Audioplayer_1581370079_4c52105340/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                builder.setTracks(resources.getStringArray(R.array.Audioplayer_1581370079_4c52105340_track_files),
                        resources.getStringArray(R.array.Audioplayer_1581370079_4c52105340_track_titles),
                        resources.getStringArray(R.array.Audioplayer_1581370079_4c52105340_track_descriptions),
                        resources.getStringArray(R.array.Audioplayer_1581370079_4c52105340_track_types));
                builder.playMode = Playlist.PlayMode.AUTOMATIC;
                // Modes come from the stored preferences first, so a rebuilt playlist keeps the
                // user's last choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = Audioplayer_1581370079_4c52105340.this.getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {

            // the playlist manager is busy with this playlist
            if(savedInstanceState == null) {
                // Only a fresh start recomputes these; after a recreate the values read from the
                // bundle stand.
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The spinner is shown only for an expansion, not for a plain load or save.
            if(Audioplayer_1581370079_4c52105340_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show contentAdLayout
        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // apply the theme's default toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * Tints the control bar. swatchColor -1 takes the theme's title color as primary, any other
     * value is used directly; secondary starts equal to primary and is then derived from the
     * theme. Play, pause, skip buttons and time and title texts take primary, while shuffle and
     * repeat take secondary until updateShuffleIndicator or updateRepeatIndicator mark them
     * active.
     */
    @SuppressWarnings("deprecation")
    private void applyToolbarColors(int swatchColor) {
        if(swatchColor == -1) {
            int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                primaryColor = ThemeUtils.getTitleColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;

        // The theme is looked up again so the secondary color is derived from whichever primary
        // was just chosen; with no toolbar theme both colors stay equal.
        int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("deprecation")
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {

        // A real swatch colors the control bar; the title text color, not the swatch, then becomes
        // the primary tint, with -1 falling back to the theme.
        if(swatchColor != -1) {
            controlsColor = swatchColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(controlsColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    /**
     * Returns "audio_event", the lower-cased activity type with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        // Binds the playback service, starts and binds the cache service, registers the three
        // local receivers and redraws the controls; onStop reverses each of these.
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // see if we need to start our service (don't want the playlist to go away when activities are swapped)
        if(!this.serviceBound && !this.serviceBinding) {
            // serviceBinding stops a second bind while the first connection is still pending;
            // PLAYER_TYPE 0 is the same value the play intents in this class send.
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.elrizo.RaftaarSongs.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.elrizo.RaftaarSongs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            // started as well as bound, so that downloads carry on once the screen has gone
            final Intent cacheIntent = new Intent("com.elrizo.RaftaarSongs.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
            // cacheBinding lets onStop unbind even if the connection has not completed.
            cacheBinding = true;
        }

        // Each receiver is created only when null, matching onStop, which unregisters and nulls
        // it.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.RaftaarSongs.broadcast.STATE_CHANGED");
            filter.addAction("com.elrizo.RaftaarSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrizo.RaftaarSongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrizo.RaftaarSongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrizo.RaftaarSongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcaster.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.RaftaarSongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrizo.RaftaarSongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcaster.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws the controls from whatever service state is already known.
        refreshPlaybackUi();
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return: an expanded status expands the
        // playlist again, and a saved one is reloaded with a max age of 86,400,000 ms; any other
        // status leaves it alone.
        super.onRestart();

        if(playlistExpandable) {
            AdHelper.resetAdState();

            final PlaylistStatus status = Audioplayer_1581370079_4c52105340_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                // reload the playlist if it's older than 24 hours
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        // Saves the list scroll position and current track on every pause, so restoreListPosition
        // can return to it.
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    /** {@inheritDoc} */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // show contentAdLayout
        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it, then
        // cancels the cache task, unbinds both services and unregisters the receivers.
        super.onStop();

        if(playlistExpandable && !Audioplayer_1581370079_4c52105340_PlaylistManager.isSavingOrExpanding(this)) {
            // save the playlist to a file
            savePlaylist();
        }

        if(playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        if(this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references makes the next refreshPlaybackUi and setStatusText look the
        // views up again, and ends the progressUpdater loop, which needs seekBar.
        trackTitleView = null;
        seekBar = null;

        // Collapses any spinner and clears a deferred spinner request.
        hideRefreshProgress();
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // Cancels any info fetch and stops the blink timer so neither acts on this activity after
        // it is destroyed.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        if(blinkTimer != null) {
            blinkTimer.stop();
        }

        // don't unbind the audio service here, only do that in onStop()
        audioService = null;
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. The scroll offset is written only while the track
        // info dialog is showing; otherwise TrackInfoScrollY is left out and onCreate reads 0.
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * it. The shared playlist set here has path, modes and owner but no setTracks call; the
     * manager gets the four arrays by resource id. PLAYLIST_EXPANDED then hides the spinner shown
     * here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audioplayer_1581370079_4c52105340_PlaylistManager.class);

        final Playlist.Builder builder = new Playlist.Builder(Audioplayer_1581370079_4c52105340.this);
        builder.path = "Audioplayer_1581370079_4c52105340/playlist_0";
        builder.playMode = Playlist.PlayMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audioplayer_1581370079_4c52105340_PlaylistManager.setSharedPlaylist(builder.build());

        serviceIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1581370079_4c52105340_track_files);
        serviceIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1581370079_4c52105340_track_titles);
        serviceIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1581370079_4c52105340_track_descriptions);
        serviceIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1581370079_4c52105340_track_types);
        serviceIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.FILENAME", "Audioplayer_1581370079_4c52105340_playlist.json");
        serviceIntent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, restores the saved
     * scroll position, then starts any pending autoplay once both playlist and service exist.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            @SuppressWarnings("unchecked")
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // do we need to start playing the track at this index?
        if(playlist != null && audioService != null) {
            // Playback starts only if the service is stopped, or paused on a different playlist; a
            // paused or playing track of this playlist is left alone, yet the autoplay request is
            // still cleared.
            if(autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if(!startPlaybackPending) {
                // With no autoplay index and no pending start there is nothing to play, and
                // startPlaybackPending is left as it is.
                return;
            } else {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }

            startPlaybackPending = false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist to index, then hands the whole playlist to the service and starts it with
     * the play action and that index. When the adapter has no item there, or no service is bound,
     * it returns after moving the index, so nothing plays.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        @SuppressWarnings("unchecked")
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if(item == null || audioService == null) {
            return;
        }

        // The seek state is reset the same way as on connection before the play intent is sent.
        audioService.setPlaylist(playlist);
        audioService.pendingSeekPosition = 0;
        audioService.setRestorePosition(false);

        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.elrizo.RaftaarSongs.extra.TRACK_INDEX", index);
        startService(startIntent);

        // force the next call to refreshPlaybackUi() to find the track title view again
        trackTitleView = null;

        // start monitoring progress
        if(!serviceBound) {
            // When the service is not yet bound, the same intent is used to bind it, and
            // onServiceConnected then redraws the controls; otherwise they are redrawn now.
            this.serviceBinding = true;
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Preference file holding REPEAT_MODE and PLAYLIST_MODE, written by setRepeatMode and
     * setShuffleMode and read by getStoredRepeatMode and getStoredShuffleMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elrizo.RaftaarSongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, and stores its name with
     * commit, which writes synchronously; menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's, reshuffling on SHUFFLE, then redraws
     * the indicator and stores the mode name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist takes a copy of this playlist's order when the sizes
                // match or it has no items. For example, 12 tracks on both sides share one order,
                // while 12 against 10 makes the service shuffle its own.
                boolean copiedOrder = false;

                // copy the shuffle order from the current playlist instead of shuffling
                // again if both have the same number of tracks
                if(playlist != null && playlist.shuffleOrder != null) {
                    if(servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);

                        copiedOrder = true;
                    }
                }

                if(!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stored preference first, then playlist, then service, then OFF. Since getStoredRepeatMode
     * supplies OFF when nothing is stored, the later choices apply only when it returns null,
     * which happens only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Stored preference first, then playlist, then service, then SEQUENTIAL. As with
     * getRepeatMode, the later choices apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; the stored text must name a RepeatMode constant,
     * since valueOf throws IllegalArgumentException otherwise.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; the stored text must name a ShuffleMode
     * constant, or valueOf throws.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's own preference file, the one getPreferences names after
     * the class, and scrolls there; with nothing saved it scrolls to row 0.
     */
    private void restoreListPosition() {
        // restore the last-saved list position, if any
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if(settings != null) {
            final int listIndex = settings.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state and current index, in the same file restoreListPosition reads.
     */
    private void saveListState() {
        // save the index of the first completely visible item in the list
        if(layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if(pref != null) {
                final SharedPreferences.Editor ed = pref.edit();
                if(ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }
    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, pins share as an always-visible action, and keeps the refresh item
        // only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            // The refresh item is kept so showRefreshProgress can expand it, and a spinner
            // requested before this point is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu opens, checking the shuffle and repeat sub-menu entries that
        // match the current modes.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if(shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem item = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if(repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if(repeatMenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        item = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means handled here. The shuffle cases set it false after acting, so super also sees
        // those items, and the repeat cases do the same when there is no playlist, leaving the
        // mode unchanged.
        int itemId = item.getItemId();
        boolean result = true;
        // Handle item selection
        switch (itemId) {
            // Share text comes from the service's now-playing text, plus the item's uri when it
            // may be shared; failing that, from this playlist's current item; failing both,
            // "listening to" the activity title.
            case R.id.share:
                String sharePrefix = "";
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    // The placeholder no_track text is never shared.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        sharePrefix = getString(R.string.listening_to, track);
                    }

                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.shouldShareUri()) {
                        if (sharePrefix.length() > 0) {
                            sharePrefix += " ";
                        }

                        sharePrefix += shareItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem shareItem = playlist.getCurrentItem();
                    sharePrefix = buildShareText(shareItem);
                }

                // Covers the cases where neither branch above produced any text.
                if (sharePrefix.length() == 0) {
                    sharePrefix = getString(R.string.listening_to, ActivityTitles.getTitle(this, parentIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharePrefix);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                // Scrolls to the current track, or explains with a toast that there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                // force an update
                saveListState();
                // Saving the list position first lets refreshPlaylistView scroll back to it when
                // the expanded playlist arrives.
                expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            default:
                result = false;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service holds a playlist that isSamePlaylist matches with this
        // screen's.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /** {@inheritDoc} */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the list position;
        // onContextItemSelected switches on the group and uses the item id as the track index. The
        // entries shown depend on the feature flags, telephony, the cache state and whether this
        // row is the service's current track.
        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem selectedItem = playlist.getItem(position);
        if(selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            // Group 6 opens track info; a null item gets a generic header and no info entry.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with telephony, matching the check in setRingtone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // the cache and playback entries that the track's handlers can act on
        if(selectedItem != null) {
            // cached, downloading and current decide which cache and playback entries are added
            // below.
            final boolean cached = audioCacheService != null && audioCacheService.isItemCached(selectedItem.uri);
            final CacheItem.CacheStatus cacheStatus = (audioCacheService != null) ? audioCacheService.getCacheItem(selectedItem.uri).status : CacheItem.CacheStatus.NONE;
            final boolean downloading = cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
            final boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
            // Download entries (11 and 12) are offered for remote, non-live tracks that are
            // neither cached nor queued or downloading.
            if(selectedItem.isRemote() && !selectedItem.trackType.isLiveStream() && !cached && !downloading) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if(downloading) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Group 15 streams an uncached remote track and group 14 plays a local or cached one,
            // and both end in playTrack; a current row that is playing gets pause (16) instead.
            if(!current || !audioService.isPlaying()) {
                final boolean stream = selectedItem.isRemote() && !cached;
                menu.add(stream ? 15 : 14, position, 0, stream ? R.string.audio_context_menu_stream : R.string.audio_context_menu_play);
            } else {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            // Stop (17) appears only for the current row while the service is not stopped.
            if(current && !audioService.isStopped()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind (18) needs the service, plus either the cache service bound, to reset the
            // saved position, or the row being current, to seek.
            if(audioService != null && (cacheBound || current)) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            // Delete download (19) appears only for cached tracks.
            if(cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu; -1 marks an item not
        // built there.
        final int clickedItemIndex = item.getItemId();
        if(clickedItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Handle item selection
        switch (item.getGroupId()) {
            // Groups 1 to 3 set ringtone, notification and alarm sounds; without write-settings
            // access the request is parked and the user is first sent to the system settings
            // screen.
            case 1:
                if(ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioAs(1, clickedItemIndex);
                    } else {
                        requestSettingsPermission(1, clickedItemIndex);
                    }
                }
                break;

            case 2:
                if(notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioAs(2, clickedItemIndex);
                    } else {
                        requestSettingsPermission(2, clickedItemIndex);
                    }
                }
                break;

            case 3:
                if(alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioAs(3, clickedItemIndex);
                    } else {
                        requestSettingsPermission(3, clickedItemIndex);
                    }
                }
                break;

            // Shares the chosen row rather than the playing track, with the same activity-title
            // fallback as the menu share.
            case 4:
                if(shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(clickedItemIndex);
                        if (shareItem != null) {
                            String sharePrefix = buildShareText(shareItem);
                            if (sharePrefix.length() == 0) {
                                sharePrefix = getString(R.string.listening_to, ActivityTitles.getTitle(this, parentIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sharePrefix);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // fetch.
            case 6:
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(clickedItemIndex);
                    if(selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: {
                    if(playlist == null) {
                        break;
                    }
                    final AudioItem selectedItem = playlist.getItem(clickedItemIndex);
                    if(selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
                        // Queues a download whose completion intent plays this row. The play
                        // intent carries track index, player type, playlist id and manager prefix,
                        // because it is started only once the download completes.
                        final int requestId = RequestCodes.next();
                        final String title = selectedItem.title;

                        // intent to start playback once the download is done
                        final Intent i = new Intent("com.elrizo.RaftaarSongs.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra("com.elrizo.RaftaarSongs.extra.TRACK_INDEX", clickedItemIndex);
                        i.putExtra("com.elrizo.RaftaarSongs.extra.PLAYER_TYPE", 0);
                        i.putExtra("com.elrizo.RaftaarSongs.extra.PLAYLIST_ID", playlist.id);
                        i.putExtra("com.elrizo.RaftaarSongs.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1581370079_4c52105340_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            i.putExtra("com.elrizo.RaftaarSongs.extra.TITLE", title);
                        }

                        // lets the service load the playlist before playing
                        final Intent loadIntent = Audioplayer_1581370079_4c52105340_PlaylistManager.createLoadIntent(this, "Audioplayer_1581370079_4c52105340_playlist.json");
                        i.putExtra("com.elrizo.RaftaarSongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent resultIntent = PendingIntent.getService(this, requestId, i, 0);

                        // A null PendingIntent ends the action with an error toast.
                        if(resultIntent != null) {
                            // the intent will get executed when the file is downloaded
                            if (audioCacheService != null) {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true hands the same play intent to
                                // the cache service.
                                audioCacheService.enqueueDownload(selectedItem.uri, false, true, resultIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.elrizo.RaftaarSongs.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.elrizo.RaftaarSongs.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: {
                    // download only
                    if(playlist == null) {
                        break;
                    }
                    // Same route as group 11 but with no completion intent; the fallback intent
                    // sets AUTOPLAY false.
                    final AudioItem selectedItem = playlist.getItem(clickedItemIndex);
                    if(selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(selectedItem.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.elrizo.RaftaarSongs.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.elrizo.RaftaarSongs.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13: {
                    // cancel a queued or running download
                    if(playlist == null || audioCacheService == null) {
                        break;
                    }
                    final AudioItem selectedItem = playlist.getItem(clickedItemIndex);
                    if (selectedItem != null) {
                        final String uri = selectedItem.uri;
                        // The status is checked again since the download may have finished after
                        // the menu was built; the cancel goes to FileDownloader with the uri, a
                        // timestamp and the current cache file name.
                        if(audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            final CacheItem.CacheStatus status = audioCacheService.cacheMap.getStatus(uri);
                            if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                final Intent i = new Intent("com.elrizo.RaftaarSongs.FileDownloader.action.CANCEL", null,
                                        audioCacheService.getApplicationContext(), FileDownloader.class);
                                i.putExtra("com.elrizo.RaftaarSongs.extra.FROM_URI", uri);
                                i.putExtra("com.elrizo.RaftaarSongs.extra.TIMESTAMP", System.currentTimeMillis());
                                i.putExtra("com.elrizo.RaftaarSongs.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                                audioCacheService.startService(i);
                            }
                        }
                    }
                }
                break;

            case 14: {
                // Groups 14 and 15 differ only in their label; both play the row through
                // playTrack.
                playTrack(clickedItemIndex);

                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }

            case 15: {
                playTrack(clickedItemIndex);

                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // pause if this is the current track of the currently-playing playlist
                if(audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A row that is not the service's current track, or a different playlist,
                    // leaves playback untouched.
                    if(!playingThisPlaylist || !playlist.isCurrentIndex(clickedItemIndex)) {
                        break;
                    }
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestorePosition(false);
                    final Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            case 17: {
                // stop if this is the current track of the currently-playing playlist
                if(audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(!playingThisPlaylist || !playlist.isCurrentIndex(clickedItemIndex)) {
                        break;
                    }
                    audioService.pendingSeekPosition = 0;
                    audioService.setRestorePosition(false);
                    final Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            case 18: {
                // rewind the track if it's the current one of the playing playlist; otherwise
                // just reset its saved position.
                boolean doUiUpdate = false;
                if(audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(playingThisPlaylist && playlist.isCurrentIndex(clickedItemIndex)) {
                        doUiUpdate = true;
                        audioService.pendingSeekPosition = 0;
                        audioService.setRestorePosition(false);
                        // Seeks the player to 0 and also zeroes the cached saved position for that
                        // uri.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(clickedItemIndex), 0);
                        }
                    } else {
                        // reset the saved track position
                        if (audioCacheService != null) {
                            doUiUpdate = true;
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(clickedItemIndex), 0);
                        }
                    }

                    // Redraws the rows so the reset shows in the list.
                    if(doUiUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // delete caches
                if(playlist == null) {
                    break;
                }
                final AudioItem selectedItem = playlist.getItem(clickedItemIndex);
                if (selectedItem != null) {
                    // Deletes through the bound cache service when there is one, otherwise through
                    // a DELETE intent to it.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                    } else {
                        final Intent cacheIntent = new Intent("com.elrizo.RaftaarSongs.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.elrizo.RaftaarSongs.extra.FROM_URI", selectedItem.uri);
                        startService(cacheIntent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) once external storage write
     * permission is held. The code doubles as the permission request code, so
     * onRequestPermissionsResult finishes the job under the same number using pendingTrackIndex.
     */
    private void setAudioAs(final int requestCode, final int index)
    {
        // Parked first so the rationale dialog and the permission result can find the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // explain first, then request the permission if the user agrees

                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // user pressed OK
                                ActivityCompat.requestPermissions(Audioplayer_1581370079_4c52105340.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

                // the rest is handled in onRequestPermissionsResult()
            }
        } else {
            // Permission is already held, so the sound is set at once and the parked request is
            // cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionRationale(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Runs the parked request only when the first grant result is PERMISSION_GRANTED; an empty
        // result array counts as refused. The parked values are cleared whatever the outcome,
        // including codes passed on to super.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Parks the request and, through a rationale dialog, sends the user to the system
     * write-settings screen for this package; the answer returns through onActivityResult with
     * request code 50.
     */
    private void requestSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // user pressed OK
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elrizo.RaftaarSongs"));
                        startActivityForResult(intent, 50);

                        // the operation continues in onActivityResult() if the permission is granted
                        break;

                    default:
                        // the user has refused to grant permission
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Versions before Android M (API 23) are treated as already allowed; newer ones ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    /**
     * Called by the live-stream info listener. It clears the task and pending item at once, then,
     * on the handler's thread, closes the progress dialog, fills the track info fields and opens
     * the track info dialog.
     */
    private void prepareTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // No info, or the empty instance itself, shows just the item's own title.
                    if(info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A known song title goes below the item title after a blank line, so
                        // "Station" and "Song" show as Station, an empty line, then Song. The
                        // status block lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        if(info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (Audioplayer_1581370079_4c52105340.this.getString(info.serverStatus != 0
                                    ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                + lineSeparator + Audioplayer_1581370079_4c52105340.this.getString(
                                R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + Audioplayer_1581370079_4c52105340.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + Audioplayer_1581370079_4c52105340.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + Audioplayer_1581370079_4c52105340.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; only a true result lets a live stream be
     * queried.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 shows track info and dialog 3 is the spinner shown while the info loads; other
        // ids go to super.
        Dialog dialog = null;
        switch(dialogId) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                // Both ways of closing clear showingTrackInfo, so onSaveInstanceState stops
                // recording the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // With a fetch running, cancelling the spinner cancels the fetch and removes the
                // dialog so the next showDialog(3) builds it afresh.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // For dialog 2, fills each section from the trackInfo fields and hides its heading,
        // divider line and text when that field is empty; for dialog 3, starts the fetch for
        // pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year and stream status follow the same pattern: shown with their
                // text when non-empty, all three views gone otherwise.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // scroll to last position, if needed
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the description has been laid out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams are queried only when isNewHtml allows; otherwise the empty info gives
            // a title-only display.
            final AudioItem item = pendingTrackItem;
            if(item != null) {
                if(item.trackType.isLiveStream()) {
                    // live stream
                    if(isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        // Success goes through prepareTrackInfo; cancellation clears the task and,
                        // on the handler, closes the spinner and shows an error toast.
                        final TrackInfoListener taskListener = new TrackInfoListener() {
                            public void onTrackInfo(String query, StreamInfo info) {
                                prepareTrackInfo(item, info);
                            }

                            public void onCancelled() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audioplayer_1581370079_4c52105340.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(taskListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // no new stream info can be fetched
                        prepareTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // local file or remote file
                    pendingTrackItem = item;
                    // For files the fetched info is not used: the dialog shows the item's title
                    // and description with the other sections blank.
                    final TrackInfoListener taskListener = new TrackInfoListener() {
                        public void onTrackInfo(String query, StreamInfo info) {
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void onCancelled() {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audioplayer_1581370079_4c52105340.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the app's assets, under playlist.folder when it
                    // is set; folder "songs" and uri "a.mp3" give "songs/a.mp3".
                    if(item.isAsset()) {
                        // asset file system file
                        final AssetInfoTask task = new AssetInfoTask(taskListener);
                        trackInfoTask = task;

                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            if(folder != null && !"".equals(folder)) {
                                fileName = folder + '/' + fileName;
                            }
                            final AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // the item's own title and description, as when the file opens
                            taskListener.onTrackInfo(item.uri, StreamInfo.empty());

                            if(handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showDialog(2);
                                        final View infoView = LayoutInflater.from(Audioplayer_1581370079_4c52105340.this).inflate(
                                                R.layout.audio_track_info, null);

                                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                                Audioplayer_1581370079_4c52105340.this).setTitle(R.string.track_info_dialog_title).setView(infoView)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        showingTrackInfo = false;
                                                    }
                                                })
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    public void onCancel(DialogInterface dialog) {
                                                        showingTrackInfo = false;
                                                    }
                                                });
                                        builder.create();
                                    }
                                });
                            }
                        }
                    } else {
                        // regular http/https file
                        final RemoteInfoTask task = new RemoteInfoTask(taskListener);
                        // Other tracks are read by RemoteInfoTask from the item uri.
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if(handler != null) {
                // With no pending item the spinner is closed and an error toast is shown.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audioplayer_1581370079_4c52105340.this, "Error getting track info",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestSettingsPermission; if access
        // was granted, the parked request re-enters setAudioAs, which may still ask for storage
        // permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE says
        // otherwise.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type, and each failure ends with a toast. The work itself runs in
     * SetRingtoneService, which gets the item, the playlist folder and the type.
     */
    private void setRingtone(int clickedItemIndex, int ringtoneType) {
        if(!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null) {
            final AudioItem item = (playlist.isValidIndex(clickedItemIndex) ? playlist.getItem(clickedItemIndex) : null);
            if(item != null) {
                if(item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // have the service perform this, since it could take a long time
                final Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.elrizo.RaftaarSongs.SetRingtoneService.AUDIO_ITEM", item);
                i.putExtra("com.elrizo.RaftaarSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.elrizo.RaftaarSongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(i);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for toasts; only the three RingtoneManager types used in this class are
     * accepted, and anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Only a writable mount counts here, unlike PlaylistCacheTask, which also accepts
     * MEDIA_MOUNTED_READ_ONLY.
     */
    private static boolean isStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds share text for an item: the title, then artist, album and year in brackets joined by
     * ", " with empty parts dropped, then the uri if the item may be shared, all passed through
     * the listening_to format. Title "Song" with artist "A" and album "B" gives "Song (A, B)"; a
     * title-less item uses its uri either way, and a null item formats an empty string.
     */
    private String buildShareText(AudioItem item) {
        String sharePrefix = "";
        if(item == null) {
            sharePrefix = getString(R.string.listening_to, sharePrefix);
            return sharePrefix;
        }

        if (item.title != null && item.title.length() > 0) {
            sharePrefix = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist = (artist != null && artist.length() > 0);
            final boolean hasAlbum = (album != null && album.length() > 0);
            final boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                sharePrefix += " (";
                if (hasArtist) {
                    sharePrefix += artist;
                    if (hasAlbum) {
                        sharePrefix += ", " + album;
                    }
                    if (hasYear) {
                        sharePrefix += ", " + year;
                    }
                } else if (hasAlbum) {
                    sharePrefix += album;
                    if (hasYear) {
                        sharePrefix += ", " + year;
                    }
                } else if (hasYear) {
                    sharePrefix += year;
                }
                sharePrefix += ")";
            }

            if(item.shouldShareUri()) {
                // separate the URL from the title
                if(sharePrefix.length() > 0) {
                    sharePrefix += " ";
                }
                sharePrefix += item.uri;
            }
        } else if (item.uri != null && item.uri.length() > 0) {
            sharePrefix = item.uri;
        }
        sharePrefix = getString(R.string.listening_to, sharePrefix);

        return sharePrefix;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        // Handles the control bar buttons; a null view is ignored.
        if(v == null) {
            return;
        }

        int id = v.getId();
        if(id == R.id.play) {
            // start playback, resume if paused
            if(audioService != null) {
                // Hands the service this playlist and plays its current index, or 0 when there is
                // no playlist.
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("com.elrizo.RaftaarSongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.elrizo.RaftaarSongs.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            // pause or resume playback
            if(audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if(id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if(id == R.id.prev) {
            // jump to previous item
            if(isPlayingThisPlaylist()) {
                // When the service plays this playlist it moves tracks itself; otherwise only this
                // playlist's index moves and the list is redrawn, and nothing plays.
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            // jump to next item
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
            // mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * With the refresh item present, expands it as a spinner; otherwise leaves
     * startProgressWhenReady set for onCreateOptionsMenu to act on.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and clears any deferred request.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service: enabled and live when the service is playing this
     * playlist, and otherwise reset to 0:00 and no_track with the blink stopped and the rows
     * redrawn.
     */
    private void refreshPlaybackUi() {
        // update control bar data and UI elements
        this.seekBar = findViewById(R.id.seekbar);

        if(this.seekBar != null) {
            if(this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);

                // Once prepared, the seek bar spans the track duration and its progress is the
                // service's current position; a position or duration of -1 shows 0:00.
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when its view was lost, nothing was set, or it
                    // shows no_track, so text from a NOW_PLAYING_TEXT_CHANGED broadcast is kept.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getCurrentPosition();
                    if(pos != -1) {
                        this.seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int totalTime = this.audioService.getDuration();
                    if(totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progress loop while the service is playing.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A user drag seeks the player only while it is playing this playlist; the time
                // label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && (audioService != null)) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and time from the service and posts itself again 1000 ms later while
     * the service plays; a null service or seekBar, or playback stopping, ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeInMillis as its
     * maximum age; PlaylistManagerReceiver handles the loaded and not-loaded outcomes.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        final Intent intent = new Intent("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1581370079_4c52105340_PlaylistManager.class);
        intent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.FILENAME", "Audioplayer_1581370079_4c52105340_playlist.json");
        intent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Puts the current playlist in the manager's shared slot before starting the save, since the
     * intent itself names only the file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1581370079_4c52105340_PlaylistManager.class);
        intent.putExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.FILENAME", "Audioplayer_1581370079_4c52105340_playlist.json");
        Audioplayer_1581370079_4c52105340_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause instead of play only when showPause is set and the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = (showPause && isPlayingThisPlaylist());

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An inactive shuffle shows the plain icon in secondaryColor; SHUFFLE keeps the current icon
     * and switches it to primaryColor.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in primaryColor.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Ignores null or empty messages; creates the shared toast once and afterwards only swaps its
     * text.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Finds time_total lazily; a missing view makes the call do nothing.
     */
    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so later checks and
     * the saved instance state see it.
     */
    private void setStatusText(String text) {
        statusText = text;

        if(this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    // blinks the current time while playback is paused
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        // Each tick applies blinkVisible to the current time label and then flips it, so the label
        // alternates between visible and invisible while paused.
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blink and forces the label visible; does nothing until currentTimeView has been
     * looked up.
     */
    private void resetBlink() {
        if(this.blinkTimer != null && currentTimeView != null) {
            this.blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a cache service, a non-empty name and an existing file of that name in the
     * cache directory.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reacts to playback broadcasts only while the service is playing this screen's playlist,
     * updating seek bar, time, buttons, blink and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.elrizo.RaftaarSongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.STATE");
                // The STATE extra must name an AudioService.State constant, or valueOf throws.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Stopped resets progress and buttons and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    // Preparing already shows pause and a zero position before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing redraws the whole bar, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so each row's status follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.elrizo.RaftaarSongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and time only when the bar has already been
                // found.
                if(seekBar != null) {
                    final int pos = intent.getIntExtra("com.elrizo.RaftaarSongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if("com.elrizo.RaftaarSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; other text arriving while the service is stopped
                // is blanked unless the title already shows no_track.
                String newText = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.NOW_PLAYING_TEXT");
                if(newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setStatusText(newText);
            } else if("com.elrizo.RaftaarSongs.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if("com.elrizo.RaftaarSongs.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /** {@inheritDoc} */
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /** {@inheritDoc} */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands newPlaylist to the service. When the service holds a playlist that differs from this
     * screen's, it proceeds only if that playlist isSamePlaylist with newPlaylist, and then moves
     * newPlaylist to the service's current track and copies the player state.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        if(audioService == null || newPlaylist == null) {
            return;
        }

        final Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            Playlist.logState();
            final Playlist currentPlaylist = playlist;
            boolean samePlaylist = true;
            // The playlists count as the same when they are one object or every listed field is
            // equal; a null current playlist counts as different.
            if(currentPlaylist != servicePlaylist) {
                if(currentPlaylist != null) {
                    if(!ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name)
                            || !ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id)
                            || !ObjectUtils.equal(servicePlaylist.sourcePath, currentPlaylist.sourcePath)
                            || !ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.startIndex, currentPlaylist.startIndex)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.lastModified, currentPlaylist.lastModified)
                            || !ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder)) {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = false;
                }
            }

            if(!samePlaylist) {
                // leave the service alone if it's playing a different playlist
                if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // find the service's current track in the updated playlist
                int serviceIndex = servicePlaylist.getCurrentIndex();
                // The service's index is kept only when the item there matches the service's
                // current item. Otherwise newPlaylist is searched, first with equals and then by
                // uri ignoring case, so "Song.MP3" matches "song.mp3"; with no match the index
                // stays -1 and setCurrentIndex is skipped.
                if(serviceIndex == -1 || !AudioItem.isSameSource(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    serviceIndex = -1;
                    if(currentItem != null) {
                        if(newPlaylist.items != null) {
                            for(int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                if(currentItem.equals(newPlaylist.items.get(i))) {
                                    serviceIndex = i;
                                    break;
                                }
                            }
                        }
                        if(serviceIndex == -1) {
                            final String currentUri = currentItem.uri;
                            if(newPlaylist.items != null && currentUri != null) {
                                for(int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if(currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        serviceIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if(newPlaylist.isValidIndex(serviceIndex)) {
                    newPlaylist.setCurrentIndex(serviceIndex);
                }
            }
            // Reached whenever the service's playlist was not rejected above, including when the
            // two already matched.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.pendingSeekPosition = 0;
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces this
     * screen's, a failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /** {@inheritDoc} */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            final boolean notLoaded = "com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            final boolean expanded = "com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            final boolean saved = "com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            final boolean error = "com.elrizo.RaftaarSongs.Audioplayer_1581370079_4c52105340.PlaylistManager.broadcast.ERROR".equals(action);
            if(loaded) {
                // samePlaylist is judged against the old playlist, before playlist is replaced
                // below; a service with no playlist also counts.
                boolean samePlaylist = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = true;
                }
                // The modes are read before the swap so the stored preferences, not the file's
                // values, win.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist p = Audioplayer_1581370079_4c52105340_PlaylistManager.getSharedPlaylist();
                if(p != null) {
                    playlist = p;

                    // override persisted data from file
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // sync changes to service playlist
                    syncPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Sends the loaded playlist back to the manager to be saved.
                    savePlaylist();

                    // force the service to set this new playlist
                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    refreshPlaybackUi();

                    // start blinking
                    if(audioService != null && isPlayingThisPlaylist()) {
                        if(audioService.getState() == AudioService.State.Paused) {
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if(notLoaded) {
                // no saved playlist could be loaded, so expand it again
                expandPlaylist();
            } else if(expanded) {
                // Same as a load, but without saving, redrawing the controls or starting the
                // blink, and the spinner is hidden even when no shared playlist is found.
                boolean samePlaylist = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist p = Audioplayer_1581370079_4c52105340_PlaylistManager.getSharedPlaylist();
                if(p != null) {
                    playlist = p;

                    // override persisted data from file
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // sync changes to service playlist
                    syncPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // force the service to set this new playlist
                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if(saved) {
                // nothing to do once the playlist is saved
            } else if(error) {
                // Only an expansion error needs action, hiding the spinner; load and save errors
                // are ignored. The STATUS extra must name a PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.elrizo.RaftaarSongs.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    switch(PlaylistStatus.valueOf(statusText)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each track's cache entry with the files on disk and with the service's playback
     * on a background thread, then redraws the list if anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audioplayer_1581370079_4c52105340 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean didChanges = (Boolean)result;
            // Nothing is redrawn once the task was cancelled, as onStop does.
            if(!isCancelled() && didChanges && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] cacheIndices) {
            // The activity's playlist and service references are read once and kept for the whole
            // loop.
            final Playlist currentPlaylist = activity.playlist;
            final AudioService currentService = activity.audioService;
            boolean needUiRefresh = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                // get the media mounted state
                String state = Environment.getExternalStorageState();
                // Read-only media counts as mounted here, unlike isStorageMounted.
                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean haveNetwork = ConnectivityChecker.isConnected();

                if (currentService != null) {
                    boolean audioServiceSameAsPlaylist = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
                    // When the service plays another playlist, the later checks also require
                    // audioServiceSameAsPlaylist, so no row is treated as current.
                    AudioItem servicePlaylistAudioItem = (audioServiceSameAsPlaylist ? currentService.getCurrentItem() :
                            AudioItem.empty());
                    int trackCount = currentPlaylist.size();
                    needUiRefresh = false;

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem thisItem = currentPlaylist.getItem(i);
                        if (thisItem == null) {
                            continue;
                        }
                        String audioUri = thisItem.uri;

                        // is this the item the service currently has loaded?
                        boolean isSameAsPlaylistCurrentItem = false;
                        if (servicePlaylistAudioItem != null && thisItem.uri != null
                                && servicePlaylistAudioItem.uri != null) {
                            // Uris are compared after normalizeUri and without regard to case.
                            isSameAsPlaylistCurrentItem = AudioItem.normalizeUri(thisItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(servicePlaylistAudioItem.uri));
                        }

                        // check the cache item to reveal any changes
                        if (activity.audioCacheService.hasItem(audioUri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);

                            // An entry marked cached whose file is missing, or whose media is not
                            // mounted, is unmarked. A DOWNLOADED entry not yet marked is marked
                            // cached when its file exists, or reset to NONE when it does not.
                            if (cacheItem.isCached) {
                                if (!(mediaMounted && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemCached(audioUri, false);
                                    needUiRefresh = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (mediaMounted && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemCached(audioUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheStatus.NONE);
                                }
                                needUiRefresh = true;
                            }

                            final CacheItem.CacheStatus status = cacheItem.status;
                            // With a network, queued downloads of remote non-live tracks are
                            // requested again; a PLAYING or STREAMING entry that is not the
                            // service's current track drops to STOPPED.
                            if (haveNetwork && status == CacheItem.CacheStatus.QUEUED) {
                                // resume queued downloads
                                if (thisItem.isRemote() && !thisItem.trackType.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(thisItem.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!audioServiceSameAsPlaylist || !isSameAsPlaylistCurrentItem)) {
                                activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                                needUiRefresh = true;
                            }
                        }

                        // if this is the current item in the audio service, mirror its playback state
                        if (audioServiceSameAsPlaylist && isSameAsPlaylistCurrentItem) {
                            // The service's current track takes its state: STREAMING or PLAYING
                            // while playing, PAUSED when paused; any other state leaves the entry
                            // and the refresh flag as they are.
                            if (currentService.isPlaying()) {
                                if (currentService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheStatus.PLAYING);
                                }
                            } else {
                                if (!currentService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheStatus.PAUSED);
                            }
                            needUiRefresh = true;
                        }
                    }
                } else {
                    // Without a service, only the disk reconciliation runs.
                    int trackCount = currentPlaylist.size();
                    needUiRefresh = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem thisItem = currentPlaylist.getItem(i);
                        if (thisItem == null) {
                            continue;
                        }

                        String audioUri = thisItem.uri;

                        // check the cache item to reveal any changes
                        if (activity.audioCacheService.hasItem(audioUri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);

                            if (cacheItem.isCached) {
                                if (mediaMounted && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(audioUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (mediaMounted && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemCached(audioUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            needUiRefresh = true;
                        }
                    }
                }
            }
            // Boxed as a Boolean for onPostExecute.
            return needUiRefresh;
        }
    }
}
