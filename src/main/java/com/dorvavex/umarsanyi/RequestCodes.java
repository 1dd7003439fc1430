package com.dorvavex.umarsanyi;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: each call gives a code not handed out before in this process. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
