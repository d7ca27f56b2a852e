package com.elrizo.RaftaarSongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so that pending intents don't replace each other.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
