/*
 * Supplies process-wide distinct integers from one thread-safe counter that starts at 1000.
 */
package com.zenmevik.gematakbirremix;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents, so that one does not replace another.
 */
final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {

    }

    static int next() {

        // getAndIncrement is atomic, so concurrent callers never get the same code. The count
        // starts again at 1000 in each new process.
        return NEXT.getAndIncrement();
    }
}
