package com.bralatix.sdk.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;

/** Factories for Resource objects and for the results of attempts to load them. */
public class ResourceUtil {

    /** A Resource that runs a task once, when it is first closed. */
    private static final class TaskOnCloseResource implements Resource {
        private final Runnable task;
        private final AtomicBoolean open = new AtomicBoolean(true);

        TaskOnCloseResource(final Runnable task) {
            this.task = task;
        }

        @Override
        public final void close() {
            if (open.getAndSet(false)) task.run();
        }

        @Override
        public final boolean isOpen() {
            return open.get();
        }
    }

    private static final class Result implements Resource.LoadAttemptResult {
        private final Resource resource;
        private final Resource.LoadErrorType errorType;
        private final TractionRuntimeException fatalException;

        Result(final Resource resource, final Resource.LoadErrorType errorType, final TractionRuntimeException fatalException) {
            this.resource = resource;
            this.errorType = errorType;
            this.fatalException = fatalException;
        }

        @Override
        public final Resource getResource() {
            return resource;
        }

        @Override
        public final Resource.LoadErrorType getErrorType() {
            return errorType;
        }

        @Override
        public final TractionRuntimeException getFatalException() {
            return fatalException;
        }
    }

    /** A shared Resource that holds nothing: closing it does nothing and it always counts as open. */
    public static final Resource NO_OP_RESOURCE = new Resource() {
        @Override
        public void close() {
            // nothing to release
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public String toString() {
            return "NO_OP_RESOURCE";
        }
    };

    /** A Resource whose close() runs the task (once). */
    public static final Resource createResourceWithTaskOnClose(final Runnable task) {
        return new TaskOnCloseResource(task);
    }

    /** Wraps a closeable as a Resource (a Resource is returned as it is); an exception from its close is rethrown unchecked. */
    public static final Resource asResource(final AutoCloseable closeable) {
        if (closeable instanceof Resource r) return r;
        return createResourceWithTaskOnClose(() -> {
            try {
                closeable.close();
            } catch (final RuntimeException e) {
                throw e;
            } catch (final Exception e) {
                throw TractionRuntimeException.fromException(e);
            }
        });
    }

    /** A successful load attempt holding the (wrapped) closeable as its resource. */
    public static final Resource.LoadAttemptResult createSuccessfulResult(final AutoCloseable resource) {
        return new Result(asResource(resource), null, null);
    }

    /** A successful load attempt whose resource does nothing on close. */
    public static final Resource.LoadAttemptResult createNoOpSuccessfulResult() {
        return new Result(NO_OP_RESOURCE, null, null);
    }

    /** A failed load attempt: no resource, the step that failed and its exception. */
    public static final Resource.LoadAttemptResult createFailedResult(final Resource.LoadErrorType errorType,
                                                                      final TractionRuntimeException fatalException) {
        return new Result(null, errorType, fatalException);
    }

    /** Waits up to the time for the lock; returns a Resource that unlocks it on close, or null if it was not acquired. */
    public static final Resource tryToAcquireLock(final Lock lock, final long time, final TimeUnit unit) throws InterruptedException {
        if (!lock.tryLock(time, unit)) return null;
        return createResourceWithTaskOnClose(lock::unlock);
    }
}
