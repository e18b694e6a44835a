package com.bralatix.sdk.util;

import com.google.common.util.concurrent.Striped;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * A utility class for locking based on a given key, using a pool of
 * {@link java.util.concurrent.locks.ReadWriteLock ReadWriteLock}s.
 * This is useful when your locks aren't specific to a given class instance.
 * For example, if you have nodes or books you lock on by node id or isbn, you
 * wouldn't want to store separate locks for each one.
 */
public final class StripedReadWriteLockManager {

    /**
     * Creates a new manager with a given number of lock stripes.  Locks are
     * created lazily and only weakly referenced.
     *
     * @param size  the upper bound in the number of locks to be used
     * @return      the newly-created manager
     */
    public static final StripedReadWriteLockManager getInstance(final int size) {
        // Each call builds a separate pool, so two managers never share locks even for equal keys.
        return new StripedReadWriteLockManager(size);
    }

    private final Striped<ReadWriteLock> locks;

    private StripedReadWriteLockManager(final int size) {
        // Keys are mapped onto at most size stripes, so unrelated keys may share a lock; locks are
        // created on first use and may be reclaimed when no longer referenced.
        locks = Striped.lazyWeakReadWriteLock(size);
    }

    /**
     * Return the reading lock associated with the specified key.
     *
     * @param key   the key to lock on
     * @return      the locks.readLock()
     */
    public final Lock getReadLock(final Object key) {
        return getLock(key).readLock();
    }

    /**
     * Return the writing lock associated with the specified key.
     *
     * @param key   the key to lock on
     * @return      the locks.writeLock()
     */
    public final Lock getWriteLock(final Object key) {
        return getLock(key).writeLock();
    }

    private final ReadWriteLock getLock(final Object key) {
        // Equal keys (by equals/hashCode) always map to the same ReadWriteLock, so read and write
        // locks for one key coordinate.
        return locks.get(key);
    }
}
