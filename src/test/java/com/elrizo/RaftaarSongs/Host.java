package com.elrizo.RaftaarSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the system's part under Robolectric, which only records startService and bindService: hands each
 * started intent to its service, registers the services' binders, and runs the main looper, the services'
 * worker threads and the async tasks until nothing is left to do.
 */
final class Host {

    /** Every track plays this long, in milliseconds. */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, so started intents and binds reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Start ids rise from 1 across every delivered intent, whatever the service.
     */
    private int startId;

    Host() {
        // each test is a fresh process: no receivers of an earlier test's screen, no cache maps
        org.robolectric.util.ReflectionHelpers.setStaticField(
                android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Every source lasts TRACK_MILLIS and is prepared without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Async tasks run on real pool threads, and the counter lets settle wait for them. It is
        // decremented in finally, so a task that throws still lets settle finish.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        // the player is bound with its START intent, or its PLAY intent; the cache with its own START intent
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                binder(AudioService.class));
        // The cache service is bound only through its START intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.elrizo.RaftaarSongs.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), binder(AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // Each service is built and created on first use; later calls return the same instance.
        return (T)services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get());
    }

    private android.os.IBinder binder(Class<? extends Service> serviceClass) {
        // Taking the binders in the constructor creates both services before any test code runs.
        return service(serviceClass).onBind(new Intent(app, serviceClass));
    }

    /** Runs everything that is due, until nothing is left. */
    void settle() {
        // The round limit turns work that never ends, such as a repeating post, into a failure
        // instead of a hang.
        for(int round = 0; round < 10000; round++) {
            final Intent started = shadowOf(app).getNextStartedService();
            // Started intents go first, one per round, since delivering one may post more work or
            // start more services.
            if(started != null) {
                deliver(started);
                continue;
            }
            boolean idle = true;
            for(Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers of threads that have ended are skipped.
                if(looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    idle = false;
                }
            }
            if(runningTasks.get() > 0) {
                sleep();
                idle = false;
            }
            // The app has settled only when one whole round found no intent, no looper work and no
            // running task.
            if(idle) {
                return;
            }
        }
        throw new AssertionError("the app never settled");
    }

    private void deliver(Intent intent) {
        try {
            final Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        } catch(ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Saves the screen's playlist file with these tracks, as the playlist manager does, so that the screen
     * loads them when it opens.
     */
    void savePlaylist(String[] files, String[] titles, String[] descriptions, String[] trackTypes) throws java.io.IOException {
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audioplayer_1581370079_4c52105340/playlist_0";
        builder.setTracks(files, titles, descriptions, trackTypes);
        new Playlist.PlaylistLoader(builder.build()).save(app, "Audioplayer_1581370079_4c52105340_playlist.json");
    }

    /** Opens the player screen, as its launcher does, and settles. */
    org.robolectric.android.controller.ActivityController<Audioplayer_1581370079_4c52105340> openScreen() {
        final org.robolectric.android.controller.ActivityController<Audioplayer_1581370079_4c52105340> controller =
                Robolectric.buildActivity(Audioplayer_1581370079_4c52105340.class).setup();
        settle();
        return controller;
    }

    /** The context menu of a playlist row, made by the row as a long press makes it. */
    static android.view.Menu contextMenu(Audioplayer_1581370079_4c52105340 activity, int position) {
        final android.view.View row = activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
        // A fresh menu is built each time, so its items reflect the row's current state.
        final com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        return menu;
    }

    /** The item of a context menu in the given group, or null if the menu doesn't offer it. */
    static android.view.MenuItem menuItem(android.view.Menu menu, int groupId) {
        for(int i = 0; i < menu.size(); i++) {
            // The group id identifies the entry; the first item in that group is returned.
            if(menu.getItem(i).getGroupId() == groupId) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses the row's context-menu entry of that group, which the menu must offer. */
    static void choose(Audioplayer_1581370079_4c52105340 activity, int row, int group) {
        final android.view.MenuItem item = menuItem(contextMenu(activity, row), group);
        org.junit.Assert.assertNotNull("menu offers group " + group, item);
        activity.onContextItemSelected(item);
    }

    /** Lets the clock run on, as while a track plays, then settles. */
    void advance(long millis) {
        // This moves the main looper's clock forward, firing delayed posts such as a track's end.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
