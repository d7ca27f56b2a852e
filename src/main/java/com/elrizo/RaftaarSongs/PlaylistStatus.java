package com.elrizo.RaftaarSongs;

/**
 * What the playlist manager is doing, or last did, with a playlist.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    /**
     * The tests see this status when a load is asked for with an empty file name.
     */
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
