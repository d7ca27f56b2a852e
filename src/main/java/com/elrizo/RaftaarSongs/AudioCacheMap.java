package com.elrizo.RaftaarSongs;

import android.os.Environment;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a cache item for each track address, at most {@code capacity} of them. Past that the least
 * recently used item is dropped and its cached file deleted. The cached files live in a folder on external
 * storage. The loader and saver use it from their worker threads, so every method is synchronized.
 */
public class AudioCacheMap {
    public interface MapEventListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public MapEventListener eventListener;
    public AudioCacheApi.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, MapEventListener eventListener) {
        this.eventListener = eventListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if(size() <= capacity) {
                    return false;
                }
                if(eldest.getValue().isCached) {
                    final String path = pathOf(eldest.getValue());
                    final boolean deleted = new File(path).delete();
                    if(AudioCacheMap.this.eventListener != null) {
                        AudioCacheMap.this.eventListener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /** Takes in the other map's items; where both have a key, the other's item wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized(other) {
            for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A copy of the key's item, or an empty one. */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        final CacheItem item = item(key);
        if(item.status != status) {
            item.status = status;
            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setStatusWithPriority(String key, int priority, CacheItem.CacheStatus status) {
        item(key).priority = priority;
        setStatus(key, status);
    }

    public synchronized void setPriority(String key, int priority) {
        item(key).priority = priority;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).isCached = downloaded;
    }

    public synchronized void setPlaybackPosition(String key, int position) {
        item(key).playbackPosition = position;
    }

    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.isCached;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.elrizo.RaftaarSongs/files/audio_cache").getAbsolutePath();
    }

    /** A file name for the key's download: its last path segment, made unique by the key's hash. */
    public String createFileName(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /** The full path of the key's file in the cache folder, or "" if it has no file name. */
    public synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? pathOf(item) : "";
    }

    private String pathOf(CacheItem item) {
        return (item.fileName.length() > 0) ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Writes the items, least recently used first, for {@link #readFrom(DataInput)}. */
    public synchronized void writeTo(DataOutput out) throws IOException {
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.isCached);
            out.writeUTF(item.fileName);
            out.writeInt(item.priority);
            out.writeInt(item.playbackPosition);
        }
    }

    public synchronized void readFrom(DataInput in) throws IOException {
        for(int count = in.readInt(); count > 0; count--) {
            final CacheItem item = item(in.readUTF());
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.isCached = in.readBoolean();
            item.fileName = in.readUTF();
            item.priority = in.readInt();
            item.playbackPosition = in.readInt();
        }
    }
}
