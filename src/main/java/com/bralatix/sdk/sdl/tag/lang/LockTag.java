/*
 * Acquires a lock supplied by a subclass and exposes it as a closable resource for the tag's body.
 * tryToLoadResource gets the lock from getLock and acquires it through tryToAcquireLock, following
 * the wait-time and interruptibility attributes. It then puts the lock in the scope and returns a
 * wrapper whose close unlocks it. Each acquisition failure arrives as a TractionRuntimeException
 * and is returned as an OPEN failure result rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FailureMode;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * Subclasses must supply getLock and may override the two attribute readers to change how waiting
 * is configured.
 */
public abstract class LockTag extends ConditionalWithResourcesTag {

    private static final String ATTR_MAX_LOCK_WAIT_TIME_MS = "maxLockWaitTimeMs";
    private static final String ATTR_LOCK_INTERRUPTIBLY = "lockInterruptibly";

    /**
     * Holds the acquired lock so that closing the loaded resource releases it.
     */
    private static final class LockWrapper implements AutoCloseable {

        private final Lock lock;

        private LockWrapper(Lock lock) {
            this.lock = lock;
        }

        @Override
        public final void close() {
            try {
                lock.unlock();
            } catch (RuntimeException e) {
                // Unlock failures are logged rather than thrown, so closing the resource cannot
                // mask another exception.
                Debug.logSevere(e, "Failed to release the lock " + lock + ", which may indicate a bug");
            }
        }

    }

    public LockTag(Configuration config) {
        super(config);
    }

    /**
     * A missing lock is a SETUP failure and an acquisition failure is an OPEN failure; both
     * default to ERROR.
     */
    @Override
    public final Resource.LoadAttemptResult tryToLoadResource(Scope scope) {
        // A null from the subclass means there is no lock, so the SETUP failure is returned before
        // any acquisition is tried.
        Lock lock = getLock(scope);
        if (lock == null) {
            return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new MissingObjectException("No Lock was available."));
        }
        try {
            tryToAcquireLock(scope, lock);
            // The lock is published in the scope only after it has been acquired.
            scope.setCurrent(Lock.class, lock);
            return ResourceUtil.createSuccessfulResult(new LockWrapper(lock));
        } catch (TractionRuntimeException e) {
            return Resource.LoadErrorType.OPEN.createFailedAttemptResult(e);
        }
    }

    private final void tryToAcquireLock(Scope scope, Lock lock) {
        long maxLockWaitTimeMs = getMaxLockWaitTimeMs(scope);
        // Any non-negative wait time uses a timed tryLock, where 0 means one immediate attempt; an
        // absent or unparsable value gives -1 and waits without a limit.
        if (maxLockWaitTimeMs >= 0) {
            boolean acquired;
            try {
                // For example, a value of 500 waits up to 500 ms; if the lock is still
                // unavailable, acquired is false and the timeout message reports 500ms.
                acquired = lock.tryLock(maxLockWaitTimeMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // The interrupt status is restored after the InterruptedException is caught.
                Thread.currentThread().interrupt();
                throw new TractionRuntimeException("Interrupted while waiting to acquire the lock.", e);
            } catch (RuntimeException e) {
                throw new TractionRuntimeException("The attempt to acquire the lock failed in a way that usually means it would have caused deadlock or was an otherwise semantically invalid attempt.", e);
            }
            if (!acquired) {
                throw new TractionRuntimeException("Lock acquisition attempt timed out after " + maxLockWaitTimeMs + "ms.");
            }
        } else if (shouldLockInterruptibly(scope)) {
            try {
                lock.lockInterruptibly();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TractionRuntimeException("Interrupted while waiting to acquire the lock.", e);
            } catch (RuntimeException e) {
                throw new TractionRuntimeException("The attempt to acquire the lock failed in a way that usually means it would have caused deadlock or was an otherwise semantically invalid attempt.", e);
            }
        } else {
            try {
                // lock() declares no InterruptedException, so only unchecked failures need
                // wrapping here.
                lock.lock();
            } catch (RuntimeException e) {
                throw new TractionRuntimeException("The attempt to acquire the lock failed in a way that usually means it would have caused deadlock or was an otherwise semantically invalid attempt.", e);
            }
        }
    }
    
    protected abstract Lock getLock(Scope scope);
    
    protected long getMaxLockWaitTimeMs(Scope scope) {
        // The attribute is read with a null default, and any negative result, not just -1, selects
        // the untimed branches in tryToAcquireLock.
        return NativeTypeConversion.stringToLong(getAttributeValue(ATTR_MAX_LOCK_WAIT_TIME_MS, scope, null), -1);
    }
    
    protected boolean shouldLockInterruptibly(Scope scope) {
        // A value that stringToBoolean cannot read falls back to false, so the untimed wait uses
        // plain lock().
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_LOCK_INTERRUPTIBLY, scope), false);
    }

    @Override
    protected FailureMode getDefaultSetupFailureMode(Scope scope) {
        return FailureMode.ERROR;
    }

    @Override
    protected FailureMode getDefaultOpenFailureMode(Scope scope) {
        return FailureMode.ERROR;
    }

}
