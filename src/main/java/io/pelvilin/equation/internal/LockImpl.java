/*
 * Wraps a ReentrantLock so that try-with-resources releases it. Each acquire needs exactly one
 * close.
 */
package io.pelvilin.equation.internal;

import java.util.concurrent.locks.ReentrantLock;

public class LockImpl {

    public interface Held extends AutoCloseable {

        @Override
        void close();
    }

    private final ReentrantLock lock = new ReentrantLock();

    public Held acquire() {
        lock.lock();
        // The returned Held unlocks on close. The lock is reentrant, so one thread may nest
        // acquisitions.
        return lock::unlock;
    }
}
