package com.elrizo.RaftaarSongs;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Returns true if both objects are null, or if they are equal.
     */
    public static boolean equal(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
