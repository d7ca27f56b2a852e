package com.elrizo.RaftaarSongs;

/**
 * How remote tracks are played.
 */
public enum StreamType {
    STREAM
}
