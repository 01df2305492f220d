package com.belvotor.lagublackpinklengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each call returns a new, larger code, so two
 * PendingIntents for the same component never replace each other.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
