/*
 * Drives downloads end to end: each test opens the player screen, picks an item in a track row's
 * context menu, lets the started services run, then checks the cache service's items, the files on
 * disk and the player. openHost starts a local audio server over the bundled playlist_0 assets and
 * saves a three-track playlist that points at it. The three tracks are a short track, a track
 * served slowly and an HTML page, and stopHost shuts the server after every test. The last tests
 * call AudioCacheSaver, AudioCacheLoader and AudioCacheMap directly, without the screen.
 */
package com.elrizo.RaftaarSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import audiohost.AudioHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache, from the screen's context menu through AudioCacheService and its workers, against the
 * stubs/ audio host on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * A cache file name other than the current index; the merge test expects its entries to be
     * folded in and the file removed.
     */
    private static final String OLD_CACHE = "Audioplayer_1581370079_4c52105340_cache.dat";

    private Host host;
    private AudioHostServer server;
    private String[] urls;

    @Before
    public void openHost() throws Exception {
        host = new Host();
        server = new AudioHostServer(0, new File("src/main/assets/Audioplayer_1581370079_4c52105340/playlist_0"));
        // The second address adds chunkDelay=100 so its download lasts long enough to be cancelled
        // midway; the third serves a page, not audio.
        urls = new String[] {server.url("/audio/track_01.wav"), server.url("/audio/track_03.wav?chunkDelay=100"), server.url("/page.html")};
        host.savePlaylist(urls, new String[] {"One", "Slow", "Page"}, new String[] {"", "", ""}, new String[] {"AUDIO", "AUDIO", "AUDIO"});
    }

    @After
    public void stopHost() {
        server.stop();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private File cachedFile(String url) {
        // Items keep only a file name, so it is resolved against the cache directory here.
        return new File(cache().getCacheDirectory(), cache().getCacheItem(url).fileName);
    }

    @Test
    public void downloadStoresTheFileAndDeleteRemovesIt() {
        final Audioplayer_1581370079_4c52105340 activity = host.openScreen().get();
        Host.choose(activity, 0, 12);
        host.settle();

        final CacheItem item = cache().getCacheItem(urls[0]);
        assertTrue(item.isCached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        final File file = cachedFile(urls[0]);
        assertEquals(24044, file.length());
        // Once the track is cached, the row's menu no longer holds item 12, the item that started
        // the download.
        assertNull("a cached track isn't offered for download", Host.menuItem(Host.contextMenu(activity, 0), 12));

        // Item 19 then removes both the cached copy and its flag.
        Host.choose(activity, 0, 19);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache().isItemCached(urls[0]));
    }

    @Test
    public void backOnTheScreenACachedTrackWhoseFileIsGoneIsUnflagged() {
        final ActivityController<Audioplayer_1581370079_4c52105340> screen = host.openScreen();
        Host.choose(screen.get(), 0, 12);
        host.settle();
        // The file is removed without the cache service being told; only the restart below can
        // notice it.
        assertTrue(cachedFile(urls[0]).delete());

        // Coming back to the screen, the cache must check its items against the disk again: the
        // flag drops and item 12 is offered again.
        screen.pause().stop().restart().resume();
        host.settle();
        assertFalse(cache().isItemCached(urls[0]));
        assertNotNull(Host.menuItem(Host.contextMenu(screen.get(), 0), 12));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
        final Audioplayer_1581370079_4c52105340 activity = host.openScreen().get();
        Host.choose(activity, 0, 11);
        host.settle();

        assertTrue(cachedFile(urls[0]).exists());
        final AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(urls[0], player.getCurrentItem().uri);
        // isStreaming false means the player opened the local copy rather than the address.
        assertFalse("plays the downloaded copy", player.isStreaming());
    }

    @Test
    public void rewindResetsASavedPositionOrSeeksThePlayingTrackToItsStart() {
        final Audioplayer_1581370079_4c52105340 activity = host.openScreen().get();
        // A saved position of 5000 on the slow track, which isn't playing, must be reset to 0 by
        // item 18.
        cache().setPlaybackPosition(urls[1], 5000);
        Host.choose(activity, 1, 18);
        host.settle();
        assertEquals(0, cache().getCacheItem(urls[1]).playbackPosition);

        // Tapping row 0 starts it playing. The same item then seeks the playing track instead, so
        // its position falls from at least 2000 to under 100.
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        final AudioService player = host.service(AudioService.class);
        player.seekTo(2000);
        host.settle();
        assertTrue(player.getCurrentPosition() >= 2000);
        Host.choose(activity, 0, 18);
        host.settle();
        assertTrue(player.getCurrentPosition() < 100);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final Audioplayer_1581370079_4c52105340 activity = host.openScreen().get();
        Host.choose(activity, 1, 12);
        // hand the download to its worker without waiting for it, and let it write a part of the file
        final Intent download = shadowOf(host.app).getNextStartedService();
        // Calling onStartCommand directly queues the request on the worker thread and returns at
        // once, so the test carries on while bytes arrive.
        host.service(FileDownloader.class).onStartCommand(download, 0, 1);
        final File file = new File(download.getStringExtra("com.elrizo.RaftaarSongs.extra.TO_PATH"));
        // Waits at most 200 × 10 ms = 2 s for the first bytes.
        for(int i = 0; i < 200 && file.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue("the download is running", file.length() > 0);

        final long start = System.currentTimeMillis();
        // The cancel reaches the running download through FileDownloader.onStartCommand and stops
        // it at its next chunk; the 2000 ms bound shows it didn't run to the end.
        Host.choose(activity, 1, 13);
        host.settle();
        assertTrue("stopped before the whole file (4 s) came", System.currentTimeMillis() - start < 2000);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getCacheItem(urls[1]).status);
        // A cancelled download leaves no partial file.
        assertFalse(file.exists());
    }

    @Test
    public void anHtmlPageIsRefused() {
        final Audioplayer_1581370079_4c52105340 activity = host.openScreen().get();
        Host.choose(activity, 2, 12);
        host.settle();
        // The page's type is refused, so the item ends in ERROR and no file is kept.
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getCacheItem(urls[2]).status);
        assertFalse(cachedFile(urls[2]).exists());
    }

    @Test
    public void offlineADownloadLeavesNoNotification() {
        final Audioplayer_1581370079_4c52105340 activity = host.openScreen().get();
        // With no active network the track must not end up cached, and the cache service must
        // leave no foreground notification behind.
        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.choose(activity, 0, 12);
        host.settle();
        assertFalse(cache().isItemCached(urls[0]));
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }

    @Test
    public void anotherCacheFileCanBeLoadedAgain() throws Exception {
        host.openScreen();
        final Intent load = new Intent("com.elrizo.RaftaarSongs.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.elrizo.RaftaarSongs.extra.FILENAME", "other.dat");
        // Capacity 10 and no eviction listener; the map gains one key each round and is saved
        // whole each time.
        final AudioCacheMap map = new AudioCacheMap(10, null);
        for(String key : new String[] {"http://host/a", "http://host/b"}) {
            map.setFileName(key, "file.mp3");
            AudioCacheSaver.save(host.app, "other.dat", map);
            host.app.startService(load);
            host.settle();
            // The second round shows that a repeated LOAD of the same file reads it again: the map
            // found then must hold b, which only the second save wrote.
            assertTrue(AudioCacheService.findCacheMap("other.dat").hasItem(key));
        }
    }

    @Test
    public void theIndexIsSavedLoadedAndTheOlderFileMergedIn() throws Exception {
        // Two index files with one entry each: the current name and the older one.
        final String[] names = {"audio_cache.dat", OLD_CACHE};
        for(String name : names) {
            final AudioCacheMap map = new AudioCacheMap(10, null);
            map.setFileName("http://host/" + name, name + ".mp3");
            AudioCacheSaver.save(host.app, name, map);
        }
        Host.choose(host.openScreen().get(), 0, 12);
        host.settle();
        // One download is enough to merge the older file in and delete it.
        assertFalse("the older file is deleted once merged", host.app.getFileStreamPath(OLD_CACHE).exists());

        // a new process: a fresh cache service, bound by the screen, loads the index back
        host = new Host();
        host.openScreen();
        assertTrue(cache().isItemCached(urls[0]));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getCacheItem(urls[0]).status);
        for(String name : names) {
            // Both files' entries survive the restart, so the merged result was saved into the
            // current index.
            assertEquals(name + ".mp3", cache().getItemFileName("http://host/" + name));
        }
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        // the service was on another cache file when the download began; the screen then switches it over
        cache().switchCache("other.dat", false);
        host.settle();
        // Requested while other.dat is current, so its completion must be recorded in that file
        // even after the screen switches the service away.
        cache().requestDownload(urls[0]);
        host.openScreen();
        host.settle();

        // Read straight from disk: the entry was saved into other.dat, not into the cache the
        // service now holds.
        assertTrue(AudioCacheLoader.load(host.app, "other.dat").isCached(urls[0]));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each evicted key with the boolean it is handed.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        new File(map.getDirectory()).mkdirs();
        for(String key : new String[] {"a", "b"}) {
            map.setFileName(key, map.createFileName(key));
            new File(map.getPath(key)).createNewFile();
            map.setDownloaded(key, true);
        }
        final File fileB = new File(map.getPath("b"));
        // Reading a makes b the least recently used of the two.
        map.getItem("a");
        // Adding c takes the map past two items, so b is evicted: its file is deleted and the
        // listener gets "b true".
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);

        assertEquals("[b true]", deleted.toString());
        assertFalse(map.hasItem("b"));
        assertFalse(fileB.exists());
        assertTrue(map.isCached("a") && new File(map.getPath("a")).exists());
    }
}
