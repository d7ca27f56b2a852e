/*
 * Holds a playlist as parallel arrays of files, titles, descriptions and track types, turned into
 * AudioItems once at construction, together with the current index, play modes and an optional
 * shuffle order. moveToNext and moveToPrevious walk the play order, which is the shuffle order
 * while shuffling and 0..n-1 otherwise, and apply the repeat mode at either end. Builder makes a
 * new playlist from a folder path and arrays, PlaylistExpander lengthens a playlist's arrays into
 * a Builder, and PlaylistLoader writes a playlist's fields to a JSON file and reads them back for
 * the constructor that takes a loader. The expander and loader keep volatile states that another
 * thread can set to CANCELLED to stop them early.
 */
package com.elrizo.RaftaarSongs;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A list of tracks with a current track, shuffle and repeat modes, and the order they play in.
 */
public class Playlist {

    private static final String TAG = "Playlist";
    /**
     * Counts constructions across all threads; it is read only by logState.
     */
    private static final AtomicInteger createdCount = new AtomicInteger();

    public enum PlayMode {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the playlist moves on: the user asked, or the current track ended. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public final String id;
    public final String name;
    public final String sourcePath;
    public final String folder;
    /**
     * Parallel arrays: entry i of each describes track i; titles, descriptions and types may be
     * null or shorter than files.
     */
    public final String[] files;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;
    public final List<AudioItem> items;
    /**
     * Indexes into items in play order while shuffling; when it is null or its size differs from
     * the track count, playOrder replaces it.
     */
    public List<Integer> shuffleOrder;
    public PlayMode playMode = PlayMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int startIndex;
    public long lastModified;
    public String ownerClassName;
    /**
     * Written by AudioService.setState; PlaylistLoader does not save it.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Starts at 0, or -1 for an empty list; setCurrentIndex ignores any value outside the list.
     */
    private int currentIndex;

    private Playlist(String path, String name, String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // The one path serves as id, source path and asset folder alike.
        this.id = path;
        this.name = name;
        this.sourcePath = path;
        this.folder = path;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        this.items = new ArrayList<>();
        if(files != null) {
            for(int i = 0; i < files.length; i++) {
                // Missing titles or descriptions become "" and missing types become AUDIO; a type
                // string that names no TrackType makes valueOf throw IllegalArgumentException.
                items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                        AudioItem.TrackType.valueOf(valueAt(trackTypes, i, AudioItem.TrackType.AUDIO.name()))));
            }
        }
        this.currentIndex = items.isEmpty() ? -1 : 0;
        createdCount.incrementAndGet();
    }

    /**
     * Creates the playlist that a loader has read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // optString gives "" for a missing id or name, and a missing array gives null, which
        // leaves the list empty.
        this(loader.json.optString("id"), loader.json.optString("name"), stringArray(loader.json, "files"),
                stringArray(loader.json, "titles"), stringArray(loader.json, "descriptions"),
                stringArray(loader.json, "trackTypes"));
        final JSONObject json = loader.json;
        // A missing key falls back to the default mode, but an unknown mode name makes valueOf
        // throw.
        playMode = PlayMode.valueOf(json.optString("playMode", PlayMode.AUTOMATIC.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        startIndex = json.optInt("startIndex");
        lastModified = json.optLong("lastModified");
        // The fallback gives null rather than "" when no owner was saved.
        ownerClassName = json.optString("ownerClassName", null);
        // Uses startIndex when no current index was saved; an out-of-range value leaves 0, or -1
        // for an empty list.
        setCurrentIndex(json.optInt("currentIndex", startIndex));
        final JSONArray order = json.optJSONArray("shuffleOrder");
        if(order != null) {
            shuffleOrder = new ArrayList<>();
            for(int i = 0; i < order.length(); i++) {
                // optInt gives 0 for an entry that is not a number.
                shuffleOrder.add(order.optInt(i));
            }
        }
    }

    private static String valueAt(String[] values, int index) {
        return valueAt(values, index, "");
    }

    private static String valueAt(String[] values, int index, String defaultValue) {
        // A null or too-short array gives the default, so ragged arrays still line up with files.
        return (values != null && index < values.length) ? values[index] : defaultValue;
    }

    private static String[] stringArray(JSONObject json, String key) {
        final JSONArray array = json.optJSONArray(key);
        if(array == null) {
            return null;
        }
        final String[] values = new String[array.length()];
        for(int i = 0; i < values.length; i++) {
            values[i] = array.optString(i);
        }
        return values;
    }

    /** A playlist is expanded by the playlist manager, in the background, when the app says so. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public static void logState() {
        Log.d(TAG, "playlists created: " + createdCount.get());
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range indexes, -1 included, are ignored and the current track stays as it was.
        if(isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Makes a new random order for the tracks to play in while shuffle is on. */
    public void shuffle() {
        final List<Integer> order = sequentialOrder();
        // Each call makes a fresh random permutation, so shuffling again gives a new order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> sequentialOrder() {
        final List<Integer> order = new ArrayList<>();
        for(int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    private List<Integer> playOrder() {
        if(shuffleMode == ShuffleMode.SHUFFLE) {
            // A stale order, for example 5 entries after the list grew to 8 tracks, is replaced on
            // the spot.
            if(shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Built anew on each call, for example [0, 1, 2] for three tracks.
        return sequentialOrder();
    }

    /**
     * Moves to the track that plays next: the same one when a track ends while repeating one track, else
     * the next in play order, wrapping around to the first only while repeating all tracks.
     *
     * @return false if there is no next track
     */
    public boolean moveToNext(AdvanceReason reason) {
        if(items.isEmpty()) {
            return false;
        }
        // Only a track that ends repeats under ONE_TRACK; a MANUAL move still advances.
        if(reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        final List<Integer> order = playOrder();
        // With order [2, 0, 1] and current track 0, position is 1 and track 1 comes next; from
        // track 1, position 2 is last, so play wraps to track 2 under ALL_TRACKS and otherwise
        // returns false. If the current index is not in the order, position is -1 and the first
        // track in play order comes next.
        final int position = order.indexOf(currentIndex);
        if(position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if(repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the track before the current one in play order, wrapping around to the last only while
     * repeating all tracks.
     *
     * @return false if there is no previous track
     */
    public boolean moveToPrevious() {
        if(items.isEmpty()) {
            return false;
        }
        final List<Integer> order = playOrder();
        // A position of -1, for a current index not in the order, is treated like the first track:
        // wrap or false.
        final int position = order.indexOf(currentIndex);
        if(position > 0) {
            currentIndex = order.get(position - 1);
        } else if(repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a playlist from its folder and its tracks' data.
     */
    public static class Builder {

        public enum Source {
            RESOURCES
        }

        public String path;
        public String name;
        public Source source;
        public PlayMode playMode = PlayMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /** The context that builds a playlist owns it, unless ownerClassName says otherwise. */
        public Builder(Context context) {
            // The runtime class of the given context, such as an activity subclass, becomes the
            // owner.
            ownerClassName = context.getClass().getName();
        }

        /**
         * Used by PlaylistExpander, which sets path and name itself, so ownerClassName stays null.
         */
        private Builder() {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public Playlist build() {
            // Without a name, the last path segment is used: "music/rock" gives "rock"; path must
            // not be null here.
            final String playlistName = (name != null) ? name : path.substring(path.lastIndexOf('/') + 1);
            final Playlist playlist = new Playlist(path, playlistName, files, titles, descriptions, trackTypes);
            playlist.playMode = playMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // A built playlist counts as changed now; a loaded one keeps its saved time instead.
            playlist.lastModified = System.currentTimeMillis();
            // A shuffling playlist gets its order when it is built, not on its first move.
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Fills a playlist's track data out to the full length of the complete data, keeping the values the
     * playlist already has.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        /**
         * volatile, so a cancel from another thread is seen inside expand's loop.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * The playlist's current arrays, set before expand is called; null or shorter arrays are
         * filled from the max arrays.
         */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public Builder expand(String[] maxFiles, String[] maxTitles, String[] maxDescriptions, String[] maxTrackTypes) {
            if(state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // maxFiles sets the new length and must not be null: 3 current files and 10 max files
            // give 10 tracks, with the first 3 unchanged.
            final int count = maxFiles.length;
            final String[] expandedFiles = new String[count];
            final String[] expandedTitles = new String[count];
            final String[] expandedDescriptions = new String[count];
            final String[] expandedTrackTypes = new String[count];
            // A cancel stops the loop early, leaving the remaining entries null in arrays that are
            // still passed to the builder.
            for(int i = 0; i < count && !isCancelled(); i++) {
                expandedFiles[i] = valueAt(files, i, maxFiles[i]);
                expandedTitles[i] = valueAt(titles, i, valueAt(maxTitles, i));
                expandedDescriptions[i] = valueAt(descriptions, i, valueAt(maxDescriptions, i));
                expandedTrackTypes[i] = valueAt(trackTypes, i, valueAt(maxTrackTypes, i, AudioItem.TrackType.AUDIO.name()));
            }
            // Becomes FINISHED only if no cancel came in; a cancelled expander stays CANCELLED.
            if(state == ExpanderState.RUNNING) {
                state = ExpanderState.FINISHED;
            }

            final Builder builder = new Builder();
            builder.path = id;
            builder.name = name;
            builder.source = Builder.Source.RESOURCES;
            // The builder has default modes and a null owner, so build() gives those unless the
            // caller sets them first.
            return builder.setTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes);
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's files, with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        /**
         * volatile, so a cancel set by another thread stops the read loop in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The save time read back from the file by load; save does not set this field.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Read by the Playlist constructor that takes a loader; null until a load succeeds.
         */
        private JSONObject json;

        /**
         * A loader without a playlist is for load only, since save reads the playlist's fields.
         */
        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws FileNotFoundException, an IOException that passes to the
            // caller.
            try(InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                // Reads in 8 KB blocks until end of file or until a cancel is seen.
                for(int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load keeps the CANCELLED state and leaves json unset.
            if(isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A file without a timestamp throws JSONException here and ends FAILED, like
                // malformed JSON.
                timestamp = json.getLong("timestamp");
                state = LoaderState.FINISHED;
            } catch(JSONException e) {
                Log.w(TAG, "unreadable playlist file " + filename, e);
                state = LoaderState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                final JSONObject out = new JSONObject();
                // The save time that load later reads into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("files", toJson(playlist.files));
                out.put("titles", toJson(playlist.titles));
                out.put("descriptions", toJson(playlist.descriptions));
                out.put("trackTypes", toJson(playlist.trackTypes));
                out.put("playMode", playlist.playMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("startIndex", playlist.startIndex);
                out.put("currentIndex", playlist.currentIndex);
                out.put("lastModified", playlist.lastModified);
                // Putting null removes the key, so a null owner reads back as null through
                // optString's fallback.
                out.put("ownerClassName", playlist.ownerClassName);
                if(playlist.shuffleOrder != null) {
                    out.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // MODE_PRIVATE replaces any earlier file of the same name.
                try(FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.FINISHED;
            } catch(JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are rethrown as IOException, so callers handle one kind of failure
                // for both JSON and file errors.
                throw new IOException(e);
            }
        }

        /**
         * A null array is saved as [], which reads back as an empty array rather than null.
         */
        private static JSONArray toJson(String[] values) {
            final JSONArray array = new JSONArray();
            if(values != null) {
                for(String value : values) {
                    array.put(value);
                }
            }
            return array;
        }
    }
}
