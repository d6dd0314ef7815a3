package com.mivorio.dev781143.app1014554;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one different, so PendingIntents made with them never match one
 * another.
 */
public final class RequestIds {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private RequestIds() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
