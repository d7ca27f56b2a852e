/*
 * Keeps one in-memory cache map as the current cache, tied to a file name, and coordinates
 * background services that load it, save it, download audio into it and record downloads for other
 * cache files. Requests come in through onStartCommand or direct calls on the bound service, and
 * are passed on as intents to AudioCacheLoader, AudioCacheSaver, FileDownloader or
 * AudioCacheUpdater. Their results return as local broadcasts, which four inner receivers
 * registered in onCreate handle: they update item statuses, the pending-name fields and a download
 * counter, then rebroadcast results for the app. A static registry maps file names to cache maps.
 * While the counter of active downloads is above zero the service stays in the foreground with a
 * progress notification, and when it drops back to zero any unsaved changes are saved.
 */
package com.elrizo.RaftaarSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item queries and updates to the current cacheMap. Every
 * lifecycle callback and receiver runs on the main thread, so the plain fields below are not
 * guarded by locks.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Shared by every instance and by the static helpers. It is created lazily in registerCacheMap
     * as a ConcurrentHashMap, and its keys are non-empty cache file names.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Handles loader results. A plain LOADED for the current file switches to the loaded map. A
     * merge-and-delete LOADED for another file adopts that file's map under the current name and
     * then deletes the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.elrizo.RaftaarSongs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String name = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FILENAME");
                // Missing or empty names are ignored, so a malformed broadcast changes no state.
                if(name != null && name.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.RaftaarSongs.extra.MERGE_AND_DELETE", false);
                    if(!mergeAndDelete)
                    {
                        // Only a load of the file that is already current is applied. A plain load
                        // of any other name just clears pendingLoadName if it matches, so a stale
                        // load result cannot replace the current map.
                        if(name.equals(currentFileName))
                        {
                            // With merge set, switchCache looks the name up in the registry and
                            // merges the current in-memory items into the found map, so changes
                            // made while the load ran are kept. If nothing is registered under the
                            // name it makes a fresh map and starts another load.
                            switchCache(name, true);
                            if(name.equals(queuedLoadName))
                                queuedLoadName = "";
                            // Bumping lastChangeTime makes hasUnsavedChanges true, so the merged
                            // result is written on the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(name);
                            pendingLoadName = "";
                        } else
                        if(name.equals(pendingLoadName))
                            pendingLoadName = "";

                    } else
                    {
                        // merge the loaded cache into the current one, then drop the loaded file
                        boolean merged = false;
                        // Example: current file "a", loaded file "b". The map for "b" absorbs a's
                        // items, becomes cacheMap and is registered under "a". The file "b" is
                        // then deleted, marked not found and dropped from the registry. The
                        // current file name does not change.
                        if(!name.equals(currentFileName))
                        {
                            AudioCacheMap map = AudioCacheService.findCacheMap(name);
                            if(map != null)
                            {
                                // Listeners are reattached so that status changes and file
                                // deletions in the adopted map reach this service.
                                map.eventListener = mapEventListener;
                                map.statusListener = mapStatusListener;
                                // The merge is skipped when the adopted map is already the current
                                // one or when there is no current map.
                                if(map != cacheMap && cacheMap != null)
                                    map.mergeFrom(cacheMap);
                                cacheMap = map;
                                AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File f = getFileStreamPath(name);
                                final String fileName = f.getAbsolutePath();
                                // FileDeleteTask runs the deletion asynchronously. A failed delete
                                // is only logged and does not undo the merge.
                                if(f.exists())
                                {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        public void onComplete(boolean deleted)
                                        {
                                            if(!deleted)
                                                Log.w("cache", "warning: failed to delete file \"" + fileName + "\"");
                                        }
                                    })).execute(fileName);
                                }
                                // Records the name in preferences, so the merged-away file is
                                // remembered as gone even if the asynchronous delete fails.
                                AudioCacheService.markNotFound(AudioCacheService.this, name);
                                if(cacheRegistry != null)
                                    cacheRegistry.remove(name);
                                merged = true;
                            }
                        }
                        // Nothing is broadcast unless a merge happened. A merge request naming the
                        // current file, or a name with no registered map, ends silently.
                        if(merged)
                        {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(name);
                        }
                    }
                }
            } else
            if("com.elrizo.RaftaarSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // A cancellation is reported only for the load this service is waiting on, so
                // cancellations of unrelated loads are dropped.
                String target = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FILENAME");
                if(target != null && target.equals(pendingLoadName))
                {
                    notifyCancelled(target);
                    pendingLoadName = "";
                }
            } else
            if("com.elrizo.RaftaarSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String name = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.RaftaarSongs.extra.MERGE_AND_DELETE", false);
                // A merge-and-delete source that is missing is only recorded as not found, with no
                // error shown. A missing file for a normal pending load becomes a generic error
                // broadcast.
                if(mergeAndDelete)
                    AudioCacheService.markNotFound(AudioCacheService.this, name);
                else
                if(name != null && name.equals(pendingLoadName))
                {
                    notifyError();
                    pendingLoadName = "";
                }
            } else
            if("com.elrizo.RaftaarSongs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String target = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.RaftaarSongs.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are ignored. Only the pending normal load
                // reports an error and clears its name.
                if(!mergeAndDelete && target != null && target.equals(pendingLoadName))
                {
                    notifyError();
                    pendingLoadName = "";
                }
            }
        }

    }

    /**
     * Handles saver results. Each of SAVED, CANCELLED and ERROR, when it matches the save in
     * flight, clears pendingSaveName and then starts any load queued behind that save. A queued
     * load therefore waits for the save to end however it ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.elrizo.RaftaarSongs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String target = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FILENAME");
                if(target != null && target.equals(pendingSaveName))
                {
                    // lastSaveTime advances only on success. After a cancelled or failed save,
                    // hasUnsavedChanges stays true and a later saveIfChanged retries.
                    lastSaveTime = System.currentTimeMillis();
                    notifySaved(target);
                    pendingSaveName = "";
                    // startLoad itself clears queuedLoadName when it starts that name. The
                    // explicit reset after it also covers the case where startLoad skipped the
                    // name because that load was already pending.
                    if(queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else
            if("com.elrizo.RaftaarSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String target = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FILENAME");
                if(target != null && target.equals(pendingSaveName))
                {
                    notifyCancelled(target);
                    pendingSaveName = "";
                    if(queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else
            if("com.elrizo.RaftaarSongs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String target = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FILENAME");
                if(target != null && target.equals(pendingSaveName))
                {
                    notifyError();
                    pendingSaveName = "";
                    if(queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }

    }

    /**
     * Maps downloader broadcasts onto item statuses and the foreground download counter. An event
     * is handled when it was tagged with the current cache file name or when the current map holds
     * its key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.AUDIO_CACHE_FILENAME");
            // enqueueDownload tags each download with the file name current at that time. After a
            // switchCache the old tag no longer matches, and the event counts only if the new map
            // has the key.
            boolean forCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);
            if("com.elrizo.RaftaarSongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FROM_URI");
                if(cacheKey != null && cacheKey.length() > 0 && (forCurrentCache || cacheMap.hasItem(cacheKey)))
                {
                    String toPath = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.TO_PATH");
                    cacheMap.setStatus(cacheKey, CacheItem.CacheStatus.DOWNLOADING);
                    // enqueueDownload has usually added the key already, and adding it again to
                    // the set changes nothing. activeDownloads is not touched here, because
                    // showForegroundNotification counted the download when it was queued.
                    addPendingDownload(cacheKey);
                    notifyDownloading(cacheKey, toPath);
                }
            }
            if("com.elrizo.RaftaarSongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FROM_URI");
                if(cacheKey != null && cacheKey.length() > 0)
                {
                    // Marks the item as present on disk and DOWNLOADED, fires any autoplay intent,
                    // then drops the key from the pending set and counts the download down.
                    if(forCurrentCache || cacheMap.hasItem(cacheKey))
                    {
                        boolean pending = false;
                        String toPath = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.TO_PATH");
                        cacheMap.setDownloaded(cacheKey, true);
                        cacheMap.setStatus(cacheKey, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY", false);
                        if(autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null)
                            {
                                // A cancelled PendingIntent only means the autoplay target is
                                // gone. The download is still recorded as complete.
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // pending must be computed before the key is removed from pendingDownloads
                        // below, because isDownloadPending reads that set. In the other order,
                        // downloads for other cache files would never decrement the counter here.
                        if(forCurrentCache || isDownloadPending(cacheKey))
                            pending = true;
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheKey);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        notifyDownloaded(cacheKey, toPath);
                        if(pending)
                        {
                            // Example: two downloads enqueued make activeDownloads 2. The first
                            // completion leaves 1 and the notification stays. The second leaves 0,
                            // which triggers a save of unsaved changes and removes the
                            // notification. Clamping at 0 keeps extra events from driving the
                            // count negative.
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download was tagged for another cache file, AudioCacheUpdater
                    // records it there. It receives the original extras plus the file name, key
                    // and path, and reports back through AudioCacheUpdaterReceiver. If the current
                    // map also holds the key, both this branch and the one above run.
                    if(!forCurrentCache)
                    {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.TO_PATH");
                        if(cacheFileName != null && !cacheFileName.isEmpty() && toPath != null && !toPath.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.elrizo.RaftaarSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.elrizo.RaftaarSongs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.elrizo.RaftaarSongs.extra.KEY", cacheKey);
                            updaterIntent.putExtra("com.elrizo.RaftaarSongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else
            if("com.elrizo.RaftaarSongs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FROM_URI");
                if(cacheKey != null && cacheKey.length() > 0 && (forCurrentCache || cacheMap.hasItem(cacheKey)))
                {
                    long progressValue = intent.getLongExtra("com.elrizo.RaftaarSongs.extra.PROGRESS_BYTES", 0L);
                    long totalValue = intent.getLongExtra("com.elrizo.RaftaarSongs.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.TO_PATH");
                    String fileName = "";
                    if(toPath != null)
                    {
                        // Takes the text after the last '/' or, failing that, the last '\'.
                        // Example: "/data/audio/song.mp3" gives "song.mp3", and a bare "song.mp3"
                        // is kept whole.
                        int lastSlashPos = toPath.lastIndexOf('/');
                        if(lastSlashPos < 0)
                            lastSlashPos = toPath.lastIndexOf('\\');
                        if(lastSlashPos >= 0)
                            fileName = toPath.substring(lastSlashPos + 1);
                        else
                            fileName = toPath;
                    }
                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                    notificationBuilder.setContentText(fileName);
                    // Both byte counts default to 0 when absent and are cast to int. total is the
                    // bar maximum and progress is its position, with a determinate bar.
                    notificationBuilder.setProgress((int)totalValue, (int)progressValue, false);
                    Notification notification = notificationBuilder.build();
                    // Uses the same id that startForeground uses, so the existing foreground
                    // notification is updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else
            if("com.elrizo.RaftaarSongs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FROM_URI");
                if(cacheKey != null && cacheKey.length() > 0 && (forCurrentCache || cacheMap.hasItem(cacheKey)))
                {
                    // The CANCELLED status is set for any matching key. The counter and pending
                    // set change only for downloads this service counted, meaning ones tagged with
                    // the current file or still pending.
                    cacheMap.setStatus(cacheKey, CacheItem.CacheStatus.CANCELLED);
                    if(forCurrentCache || isDownloadPending(cacheKey))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheKey);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if("com.elrizo.RaftaarSongs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String cacheKey = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FROM_URI");
                if(cacheKey != null && cacheKey.length() > 0 && (forCurrentCache || cacheMap.hasItem(cacheKey)))
                {
                    cacheMap.setStatus(cacheKey, CacheItem.CacheStatus.ERROR);
                    // With a message, the ERROR broadcast carries the message in the FILE extra.
                    // Without one, notifyError sends the same action with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.elrizo.RaftaarSongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.elrizo.RaftaarSongs.extra.FILE", errorMessage);
                        localBroadcaster.sendBroadcast(errorIntent);
                    }
                    else
                        notifyError();
                    if(forCurrentCache || isDownloadPending(cacheKey))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(cacheKey);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles results of the SET_DOWNLOADED handoff. A key still in pendingDownloads means the
     * current map did not hold it when DOWNLOADED arrived, so the counter was not decremented then
     * and is decremented here instead.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.elrizo.RaftaarSongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        PendingIntent intentToSend = intent.getParcelableExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY_INTENT");
                        if(intentToSend != null)
                        {
                            try
                            {
                                intentToSend.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // Example: a key absent from the current map, tagged for another file, stays
                    // pending through DOWNLOADED. Its SAVED here removes it and drops
                    // activeDownloads. A key the map did hold was already removed, so it only gets
                    // the DOWNLOADED broadcast.
                    if(isDownloadPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        notifyDownloaded(key, path);
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                    {
                        notifyDownloaded(key, path);
                    }
                }
            } else
            if("com.elrizo.RaftaarSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.KEY");
                // A cancelled or failed update only settles the counter for a still-pending key.
                // No broadcast reaches the app.
                if(key != null && key.length() > 0 && isDownloadPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else
            if("com.elrizo.RaftaarSongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.KEY");
                if(key != null && key.length() > 0 && isDownloadPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Given to every map this service creates or adopts. It turns the map's file-deletion outcome
     * into a DELETED broadcast or an error message naming the path.
     */
    private AudioCacheMap.MapEventListener mapEventListener =
            new AudioCacheMap.MapEventListener()
            {
                @Override
                public final void onFileDeleted(String key, String path, boolean deleted)
                {
                    if(deleted)
                    {
                        notifyDeleted(key, path);
                    } else
                    {
                        notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }
            ;
    /**
     * Field initializers run before the constructor body, so mapStatusListener is still null here.
     * onCreate attaches it later. getDefaultCapacity is static, so it can be called at this point.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), mapEventListener);
    private AudioCacheApi.StatusListener mapStatusListener;
    LocalBroadcastManager localBroadcaster;
    /**
     * An empty string means no cache file is current. closeCache resets it to that value.
     */
    String currentFileName = "";
    /**
     * A load to start once the pending save finishes. The saver receiver starts it, and startLoad
     * and a LOADED for the same name clear it.
     */
    private String queuedLoadName = "";
    private NotificationManager notificationManager;
    /**
     * Name of the load in flight, or "" when there is none. startLoad will not start a second load
     * of the same name while this is set.
     */
    private String pendingLoadName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the save in flight, or "" when there is none. startSave drops requests for the same
     * name until a saver result clears it.
     */
    private String pendingSaveName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Both times are wall-clock milliseconds and start at 0, so a new service reports no unsaved
     * changes until something changes.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started in the foreground. Each enqueue adds one, and each terminal
     * download or updater event for a counted key removes one.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys of downloads this service started and has not yet settled. The set is null when empty,
     * and each removal resets it to null once it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * An extra listener that receives every map status change after the local broadcast, when it
     * is set.
     */
    private AudioCacheApi.StatusListener statusListener;


    /**
     * The status listener is built here and only reads localBroadcaster when a status changes,
     * which happens after onCreate has set that field.
     */
    public AudioCacheService()
    {
        mapStatusListener = new AudioCacheApi.StatusListener() {


            public void onStatusChanged(String fileName, CacheItem.CacheStatus status)
            {
                // Every status change counts as an unsaved change, so the next saveIfChanged
                // writes it.
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.elrizo.RaftaarSongs.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.elrizo.RaftaarSongs.extra.STATUS", status.name());
                intent.putExtra("com.elrizo.RaftaarSongs.extra.FILE", fileName);
                localBroadcaster.sendBroadcast(intent);
                if(statusListener != null)
                    statusListener.onStatusChanged(fileName, status);
            }
        };
    }

    static int getDefaultCapacity()
    {
        return 1024;
    }

    /**
     * Saves under the current file name only when something changed after the last successful
     * save.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges())
        {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the current map under any given name, with no check for changes.
     */
    final void saveFile(String fileName)
    {
        startSave(fileName, cacheMap);
    }

    /**
     * The map is registered under the target name before the saver starts, so it can be looked up
     * by that name. A request for the name already being saved is dropped, as are empty names and
     * a null map.
     */
    private void startSave(String targetName, AudioCacheMap map)
    {
        if(targetName != null && targetName.length() > 0 && map != null && !targetName.equals(pendingSaveName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(targetName, map);
            intent.putExtra("com.elrizo.RaftaarSongs.extra.FILENAME", targetName);
            pendingSaveName = targetName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Started with startService, unlike the saver, which is started as a foreground service.
     */
    final void startLoad(String targetName)
    {
        if(targetName != null && targetName.length() > 0 && !targetName.equals(pendingLoadName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elrizo.RaftaarSongs.extra.FILENAME", targetName);
            pendingLoadName = targetName;
            startService(intent);
            // Clearing the queue here keeps the saver receiver from starting the same load a
            // second time.
            if(targetName.equals(queuedLoadName))
                queuedLoadName = "";
        }
    }

    /**
     * A null map removes the entry. An empty or null key is ignored.
     */
    public static void registerCacheMap(String fileKey, AudioCacheMap newMap)
    {
        if (fileKey != null && fileKey.length() > 0)
        {
            if(cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if(cacheRegistry != null)
            {
                if(newMap != null)
                    cacheRegistry.put(fileKey, newMap);
                else
                    cacheRegistry.remove(fileKey);
            }
        }
    }

    /**
     * Returns null for an empty key, for an unregistered key, or before anything has been
     * registered.
     */
    public static AudioCacheMap findCacheMap(String fileKey)
    {
        if(fileKey != null && fileKey.length() > 0)
        {
            if(cacheRegistry != null)
                return cacheRegistry.get(fileKey);
        }
        return null;
    }

    /**
     * currentFileName is set last. The loader's LOADED broadcast arrives later and is applied only
     * if its name matches the current file.
     */
    final void switchCache(String newCacheFile, boolean mergeWithCurrent)
    {
        AudioCacheMap mapToSwitchTo = findCacheMap(newCacheFile);
        if(mapToSwitchTo == null)
        {
            // The fresh empty map is registered under the name before the load starts, so later
            // lookups by that name find it rather than nothing.
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapEventListener);
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(newCacheFile, cacheMap);
            startLoad(newCacheFile);
        } else
        {
            mapToSwitchTo.eventListener = mapEventListener;
            mapToSwitchTo.statusListener = mapStatusListener;
            if(mergeWithCurrent && cacheMap != null && mapToSwitchTo != cacheMap)
                mapToSwitchTo.mergeFrom(cacheMap);
            cacheMap = mapToSwitchTo;
        }
        currentFileName = newCacheFile;
    }

    /**
     * Only closes the named file if it is current. The shared EMPTY map stands in until onCreate
     * or a switch installs a real map.
     */
    final void closeCache(String fileName)
    {
        if(fileName != null && fileName.equals(currentFileName))
        {
            cacheMap = AudioCacheMap.EMPTY;
            currentFileName = "";
        }
    }

    /**
     * Example: a change at 1000 ms and a save at 900 ms give true. A save at 1000 ms gives false,
     * because the comparison is strict.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet keeps the small set compact. Adding a key that is already present changes nothing.
     */
    private void addPendingDownload(String key)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    final boolean isDownloadPending(String key)
    {
        if(pendingDownloads != null && key != null)
            return pendingDownloads.contains(key);
        else
            return false;
    }

    public final boolean requestDownload(String serverPath)
    {
        return enqueueDownload(serverPath, false, false, null);
    }

    /**
     * The builder is created once and reused, so progress updates change the same builder. Its
     * channel id matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when it is served from an existing file, or
     * when a download was started. Returns false for an empty URL, a missing map, or no
     * connection, and in the last case no status is changed.
     */
    public final boolean enqueueDownload(String fromURL, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent)
    {
        if(isDownloadPending(fromURL))
            return true;
        if(cacheMap != null && fromURL != null && fromURL.length() > 0)
        {
            if(!forceDownload && cacheMap.isCached(fromURL))
            {
                String toPath = cacheMap.getPath(fromURL);
                // The cached flag is not enough on its own. If the file was removed from disk the
                // item is downloaded again.
                if((new File(toPath)).exists())
                {
                    cacheMap.setStatus(fromURL, CacheItem.CacheStatus.READY);
                    notifyAlreadyInCache(fromURL, toPath);
                    return true;
                }
            }
            if(ConnectivityChecker.isConnected())
            {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Enters the foreground and counts this download before the downloader starts. The
                // DOWNLOADED, CANCELLED and ERROR handlers balance the count.
                showForegroundNotification(notification);
                cacheMap.setStatus(fromURL, CacheItem.CacheStatus.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // A new file name is stored before getPath is read, so TO_PATH points at the new
                // file. OVERWRITE false is sent to the downloader.
                String fileName = cacheMap.createFileName(fromURL);
                cacheMap.setFileName(fromURL, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elrizo.RaftaarSongs.extra.FROM_URI", fromURL);
                intent.putExtra("com.elrizo.RaftaarSongs.extra.TO_PATH", cacheMap.getPath(fromURL));
                intent.putExtra("com.elrizo.RaftaarSongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.elrizo.RaftaarSongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.elrizo.RaftaarSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    intent.putExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.elrizo.RaftaarSongs.extra.OVERWRITE", false);
                // Responses typed text/html are rejected, which keeps an HTML error page from
                // being saved as audio.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.elrizo.RaftaarSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                addPendingDownload(fromURL);
                return true;
            }
        }
        return false;
    }

    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Requires a connection and a cached item. Returns true once those checks pass, even if the
     * path is empty or the asynchronous delete later fails.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if(cacheMap != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected() && cacheMap.isCached(key))
        {
            final String path = cacheMap.getPath(key);
            if(path != null && path.length() > 0)
            {
                if((new File(path)).exists())
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                        // The callback runs after the background delete finishes. Success resets
                        // the item to not-downloaded and READY, and failure broadcasts an error
                        // message.
                        public void onComplete(boolean deleteResult)
                        {
                            if(deleteResult)
                            {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                notifyDeleted(key, path);
                            } else
                            {
                                notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);
                else
                {
                    // A file already gone from disk gets the same item reset, but no DELETED
                    // broadcast.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        } else
        {
            return false;
        }
    }

    public final String getCacheDirectory()
    {
        if(cacheMap != null)
            return cacheMap.getDirectory();
        else
            return "";
    }

    /**
     * After onDestroy sets cacheMap to null, these accessors return empty defaults or do nothing
     * instead of touching a map.
     */
    public final CacheItem getCacheItem(String key)
    {
        if(cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(String key)
    {
        if(cacheMap != null)
            return cacheMap.hasItem(key);
        else
            return false;
    }

    public final boolean isItemCached(String key)
    {
        if(cacheMap != null)
            return cacheMap.isCached(key);
        else
            return false;
    }

    public final void setItemCached(String key, boolean cached)
    {
        if(cacheMap != null)
            cacheMap.setDownloaded(key, cached);
    }

    public final void setItemPriority(String key, int priority)
    {
        if(cacheMap != null)
            cacheMap.setPriority(key, priority);
    }

    public final void setPlaybackPosition(String key, int position)
    {
        if(cacheMap != null)
            cacheMap.setPlaybackPosition(key, position);
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status)
    {
        if(cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setItemStatusWithPriority(String key, int priority, CacheItem.CacheStatus status)
    {
        if(cacheMap != null)
            cacheMap.setStatusWithPriority(key, priority, status);
    }

    public final String getItemPath(String key)
    {
        if(cacheMap != null)
            return cacheMap.getPath(key);
        else
            return "";
    }

    public final String getItemFileName(String key)
    {
        if(cacheMap != null)
            return cacheMap.getFileName(key);
        else
            return "";
    }

    /**
     * Creates the notification channel, ensures a real map with the status listener attached, and
     * registers the four receivers for local broadcasts.
     */
    public void onCreate()
    {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later need this channel before startForeground can show the download
        // notification. It uses low importance and no lights, vibration or badge.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the EMPTY placeholder. The status listener is attached here
        // because the field initializer ran before it existed.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapEventListener);
        cacheMap.statusListener = mapStatusListener;
        // Each receiver is registered only once, guarded by its null field. onDestroy unregisters
        // it and resets the field.
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elrizo.RaftaarSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elrizo.RaftaarSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elrizo.RaftaarSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elrizo.RaftaarSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.RaftaarSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elrizo.RaftaarSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elrizo.RaftaarSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elrizo.RaftaarSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Any save name left from before is cleared, so the first startSave is not
                // mistaken for a duplicate.
                pendingSaveName = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elrizo.RaftaarSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elrizo.RaftaarSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elrizo.RaftaarSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.RaftaarSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                pendingLoadName = "";
            }
        }
        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elrizo.RaftaarSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elrizo.RaftaarSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elrizo.RaftaarSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system does not recreate the
     * service after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(action.equals("com.elrizo.RaftaarSongs.AudioCache.action.START"))
        {
            // being started is all this asks
        } else
            if(action.equals("com.elrizo.RaftaarSongs.AudioCache.action.SAVE_CACHE"))
            {
                String fileName = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FILENAME");
                // An empty file name falls back to the current file. If neither is set, saveFile
                // is given an empty name and startSave does nothing.
                if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
                boolean saveIfChanged = intent.getBooleanExtra("com.elrizo.RaftaarSongs.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true.
                // Otherwise it always runs.
                if(!saveIfChanged || hasUnsavedChanges())
                    saveFile(fileName);
            } else
            if(action.equals("com.elrizo.RaftaarSongs.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FILENAME");
                if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
                startLoad(fileName);
            } else
            if(action.equals("com.elrizo.RaftaarSongs.AudioCache.action.SET_ITEM"))
            {
                // nothing to do
            } else
                if(action.equals("com.elrizo.RaftaarSongs.AudioCache.action.DOWNLOAD"))
                {
                    String url = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.elrizo.RaftaarSongs.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.RaftaarSongs.extra.AUTOPLAY_INTENT");
                    enqueueDownload(url, overwrite, autoplay, autoplayIntent);
                } else
                if(action.equals("com.elrizo.RaftaarSongs.AudioCache.action.DELETE"))
                {
                    String url = intent.getStringExtra("com.elrizo.RaftaarSongs.extra.FROM_URI");
                    deleteCachedFile(url);
                }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first. The final save is started while cacheMap is still set,
     * because startSave ignores a null map, and it registers the map so the saver can still reach
     * it by name. Only then are the listeners detached and cacheMap cleared.
     */
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if(loaderReceiver != null)
        {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.eventListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    public IBinder onBind(Intent intent)
    {
        // A new ServiceBinder wrapping this instance is returned for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Each notify method sends a local broadcast with CATEGORY_DEFAULT, so listeners must include
     * that category in their filters.
     */
    final void notifyDownloaded(String fromURL, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.RaftaarSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.FROM_URI", fromURL);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    private void notifyAlreadyInCache(String fromURL, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.RaftaarSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.FROM_URI", fromURL);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void notifyLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.RaftaarSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    final void notifySaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.RaftaarSongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    final void notifyDownloading(String url, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.RaftaarSongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.FROM_URI", url);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void notifyCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.RaftaarSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    final void notifyDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.RaftaarSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.FROM_URI", key);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * A generic error sends an empty FILE extra and no ERROR_MESSAGE extra. notifyErrorMessage
     * sends both extras.
     */
    final void notifyError()
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.RaftaarSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    final void notifyErrorMessage(String fileName, String messageToShow)
    {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.RaftaarSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.ERROR_MESSAGE", messageToShow);
        intent.putExtra("com.elrizo.RaftaarSongs.extra.FILE", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Stores true under "notfound_" followed by the name, in the private "AudioCacheService"
     * preferences. apply writes to disk asynchronously, and empty names are skipped.
     */
    private static void markNotFound(Context context, String path)
    {
        if(path != null && path.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + path, true);
                    editor.apply();
                }
            }
        }
    }

}
