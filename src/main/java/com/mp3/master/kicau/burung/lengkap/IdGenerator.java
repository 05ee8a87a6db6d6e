/*
 * Hands out 1, 2, 3 and so on from one atomic counter, so two concurrent calls get different
 * codes.
 */
package com.mp3.master.kicau.burung.lengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fresh request code on every call, so PendingIntents built with flags 0 never match an earlier one.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
