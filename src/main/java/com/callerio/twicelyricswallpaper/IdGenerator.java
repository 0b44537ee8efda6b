/*
 * Counts up from 1 on each call; the counter is atomic, so concurrent callers never get the same
 * code.
 */
package com.callerio.twicelyricswallpaper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so that PendingIntents built from equal intents stay apart.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
