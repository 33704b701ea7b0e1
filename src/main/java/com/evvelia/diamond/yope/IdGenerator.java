/*
 * The first call returns 1001, and the atomic increment keeps concurrent callers from getting the
 * same value.
 */
package com.evvelia.diamond.yope;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call within the process.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        return last.incrementAndGet();
    }
}
