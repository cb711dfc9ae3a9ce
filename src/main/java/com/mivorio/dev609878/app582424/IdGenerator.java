/*
 * Produces increasing int request codes from one atomic counter shared by all threads; the first
 * call returns 1001.
 */
package com.mivorio.dev609878.app582424;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so PendingIntents made with them
 * never collapse into one another.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
