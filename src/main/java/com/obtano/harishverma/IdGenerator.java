/*
 * Counts up from 1 with an AtomicInteger, so concurrent callers never get the same id. The count
 * starts again with each process.
 */
package com.obtano.harishverma;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are distinct within the process, used as PendingIntent request codes so
 * that intents differing only in their extras stay apart.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator()
    {
    }

    public static int nextId()
    {
        return lastId.incrementAndGet();
    }
}
