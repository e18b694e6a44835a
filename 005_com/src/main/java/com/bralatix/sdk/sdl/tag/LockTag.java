package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.ConditionalWithResourcesTag;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * A tag that tries to acquire a lock before evaluating its children conditionally,
 * and releases the lock afterwards.
 */
public abstract class LockTag extends ConditionalWithResourcesTag {
    protected LockTag(Configuration config) {
        super(config);
    }


    /**
     * Lets the resource machinery release the lock on close; an unlock failure is logged, not
     * thrown, so cleanup continues.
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
                Debug.logSevere(e, "Failed to release the lock " + lock + ", which may indicate a bug");
            }
        }

    }

    /**
     * The maximum time (in milliseconds) to wait for acquisition of the lock.
     * The default behavior (when this attribute is not specified, or is negative) is to wait for the lock without a time limit.
     *
     * @see #ATTR_LOCK_INTERRUPTIBLY
     */
    private static final String ATTR_MAX_LOCK_WAIT_TIME_MS = "maxLockWaitTimeMs";

    /**
     * If no maximum wait time is specified for the lock, then the tag falls back to an absolute wait for the lock,
     * and this determines whether that absolute wait for the lock is interruptible.
     *
     * @see #ATTR_MAX_LOCK_WAIT_TIME_MS
     */
    private static final String ATTR_LOCK_INTERRUPTIBLY = "lockInterruptibly";

    /**
     * The lock is published as current scope only after it is held. A null lock is a setup
     * failure; acquisition failure is an open failure, and both default to ERROR.
     */
    @Override
    public final Resource.LoadAttemptResult tryToLoadResource(Scope scope) {
        Lock lock = getLock(scope);
        if (lock == null) {
            return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new MissingObjectException("No Lock was available."));
        }
        try {
            tryToAcquireLock(scope, lock);
            scope.setCurrent(Lock.class, lock);
            return ResourceUtil.createSuccessfulResult(new LockWrapper(lock));
        } catch (TractionRuntimeException e) {
            return Resource.LoadErrorType.OPEN.createFailedAttemptResult(e);
        }
    }

    /**
     * Non-negative wait times use a timed tryLock, where 0 means no waiting. Negative, the
     * default, waits without limit, optionally interruptibly. Every failure becomes a
     * TractionRuntimeException so the caller can map it.
     */
    private final void tryToAcquireLock(Scope scope, Lock lock) {
        long maxLockWaitTimeMs = getMaxLockWaitTimeMs(scope);
        if (maxLockWaitTimeMs >= 0) {
            boolean acquired;
            try {
                acquired = lock.tryLock(maxLockWaitTimeMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TractionRuntimeException("Interrupted while waiting to acquire the lock.", e);
            } catch (RuntimeException e) { // e.g., from an IllegalMonitorStateException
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
            } catch (RuntimeException e) { // e.g., from an IllegalMonitorStateException
                throw new TractionRuntimeException("The attempt to acquire the lock failed in a way that usually means it would have caused deadlock or was an otherwise semantically invalid attempt.", e);
            }
        } else {
            try {
                lock.lock();
            } catch (RuntimeException e) { // e.g., from an IllegalMonitorStateException
                throw new TractionRuntimeException("The attempt to acquire the lock failed in a way that usually means it would have caused deadlock or was an otherwise semantically invalid attempt.", e);
            }
        }
    }

    protected abstract Lock getLock(Scope scope);

    protected long getMaxLockWaitTimeMs(Scope scope) {
        // A missing or unparsable value gives -1, meaning unbounded wait.
        return NativeTypeConversion.stringToLong(getAttributeValue(ATTR_MAX_LOCK_WAIT_TIME_MS, scope, null), -1L);
    }

    protected boolean shouldLockInterruptibly(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_LOCK_INTERRUPTIBLY, scope), false);
    }

    @Override
    protected Tag.FailureMode getDefaultSetupFailureMode(Scope scope) {
        return Tag.FailureMode.ERROR;
    }

    @Override
    protected Tag.FailureMode getDefaultOpenFailureMode(Scope scope) {
        return Tag.FailureMode.ERROR;
    }

}
