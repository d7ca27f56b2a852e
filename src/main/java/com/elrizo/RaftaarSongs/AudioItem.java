package com.elrizo.RaftaarSongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file in the playlist's folder, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** What kind of audio a track is. */
    public enum TrackType {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType trackType;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** True for a track fetched over HTTP(S). */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a track shipped in the app's assets. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    /** Where an asset track lies in the app's assets: in the playlist's folder, if it has one. */
    public String getAssetPath(String folder) {
        return (folder != null && !"".equals(folder)) ? folder + '/' + uri : uri;
    }

    /** Only a remote track's address means something to whoever a share is sent to. */
    public boolean shouldShareUri() {
        return isRemote();
    }

    /** Trims the address and drops a trailing slash, so that two spellings of one address compare equal. */
    public static String normalizeUri(String uri) {
        if(uri == null) {
            return "";
        }
        String normalized = uri.trim();
        if(normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** True if both tracks play the same audio. */
    public static boolean isSameSource(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem)o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && trackType == other.trackType
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return (uri != null ? uri.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(trackType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
