package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Resource;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Consumer;

public abstract class Timer {
    
    /**
     * Shared timer that never runs: willRun() is false, so start and stop skip the state checks,
     * and stopping it always reports a zero duration.
     */
    public static final Timer NO_OP = new Timer() {
        
        @Override
        public final boolean willRun() {
            return false;
        }
        
        @Override
        protected final boolean isRunning() {
            return false;
        }
        
        @Override
        protected final void startImpl() {
            /* no-op */
        }
        
        @Override
        protected final void stopImpl() {
            /* no-op */
        }
        
        @Override
        protected final Duration stopAndGetDurationImpl() {
            return Duration.ZERO;
        }
        
    };
    
    //@formatter:off
    /**
     * <p>
     * Returns {@code false} to indicate that this timer does not actually run, as with {@link #NO_OP}.  When
     * {@code false}, the start/stop state checks are skipped.
     * </p>
     */
    //@formatter:on
    @Beta
    public boolean willRun() {
        return true;
    }
    
    //@formatter:off
    /**
     * <p>
     * Initializes and starts a timer.  Returns a resource to stop the timer - useful for try-with-resources
     * blocks.
     * </p>
     */
    //@formatter:on
    public final Resource start() {
        // The state check runs before the stop resource is made and before startImpl, so starting
        // a running timer throws before anything changes.
        this.checkCanStartX();
        // The resource is created before startImpl so that a failure building the stop task leaves
        // the timer unstarted.
        Resource resource = ResourceUtil.createResourceWithTaskOnClose(this.createStopTask());
        this.startImpl();
        return resource;
    }
    
    //@formatter:off
    /**
     * <p>
     * Similar to {@link #start()}, only this method also accepts a notification to issue upon stopping the
     * timer.  Useful for logging.
     * </p>
     */
    //@formatter:on
    public final Resource start(Runnable onStop) {
        // As in start(): check first, then build the stop task, which also rejects a null onStop
        // before the timer starts.
        this.checkCanStartX();
        Resource resource = ResourceUtil.createResourceWithTaskOnClose(this.createStopAndRunTask(onStop));
        this.startImpl();
        return resource;
    }
    
    //@formatter:off
    /**
     * <p>
     * Similar to {@link #start(Runnable)}, only this method allows the time duration to be passed to
     * the notification.  Useful for performance metric logging.
     * </p>
     */
    //@formatter:on
    public final Resource start(Consumer<Duration> notify) {
        // A null consumer is rejected while the stop task is built, so the timer is never left
        // running without a way to report its duration.
        this.checkCanStartX();
        Resource resource = ResourceUtil.createResourceWithTaskOnClose(this.createStopAndNotifyDurationTask(notify));
        this.startImpl();
        return resource;
    }
    
    //@formatter:off
    /**
     * <p>
     * Stops a timer.
     * </p>
     */
    //@formatter:on
    protected final void stop() {
        // Stopping a timer that is not running throws IllegalStateException, unless willRun() is
        // false.
        this.checkCanStopX();
        this.stopImpl();
    }
    
    //@formatter:off
    /**
     * <p>
     * Stops a timer, returning the duration.
     * </p>
     */
    //@formatter:on
    protected final Duration stopAndGetDuration() {
        this.checkCanStopX();
        return this.stopAndGetDurationImpl();
    }
    
    //@formatter:off
    /**
     * <p>
     * Returns {@code true} if this timer is running, {@code false} if not.
     * </p>
     */
    //@formatter:on
    protected abstract boolean isRunning();
    
    protected abstract void startImpl();
    
    protected abstract void stopImpl();
    
    protected abstract Duration stopAndGetDurationImpl();
    
    /**
     * The returned task stops the timer each time it runs, so a second run hits the not-running
     * check.
     */
    protected final Runnable createStopTask() {
        return this::stop;
    }
    
    protected final Runnable createStopAndRunTask(Runnable onStop) {
        Objects.requireNonNull(onStop, "on-close task");
        return new StopAndRunTask(onStop);
    }
    
    protected final Runnable createStopAndNotifyDurationTask(Consumer<Duration> notify) {
        Objects.requireNonNull(notify, "on-close duration consumer");
        return new StopAndNotifyDurationTask(notify);
    }
    
    /**
     * Skipped entirely when willRun() is false, so subclasses that never run need not track a
     * running state.
     */
    protected final void checkCanStartX() {
        if (this.willRun() && this.isRunning()) {
            throw new IllegalStateException("Already running.");
        }
    }
    
    protected final void checkCanStopX() {
        if (this.willRun() && !this.isRunning()) {
            throw new IllegalStateException("Not running yet.");
        }
    }
    
    /**
     * Holds the callback given at creation and hands it to runImpl on each run.
     */
    private abstract static class AbstractStopAndRunTask<T> implements Runnable {
        
        private final T task;
        
        private AbstractStopAndRunTask(T task) {
            this.task = task;
        }
        
        @Override
        public final void run() {
            this.runImpl(this.task);
        }
        
        abstract void runImpl(T task);
        
    }
    
    private final class StopAndRunTask extends AbstractStopAndRunTask<Runnable> {
        
        private StopAndRunTask(Runnable task) {
            super(task);
        }
        
        @Override
        final void runImpl(Runnable task) {
            // The timer is stopped before the callback runs, so the callback sees a stopped timer;
            // if stop throws, the callback is not run.
            Timer.this.stop();
            task.run();
        }
        
    }
    
    protected final class StopAndNotifyDurationTask extends AbstractStopAndRunTask<Consumer<Duration>> {
        
        private StopAndNotifyDurationTask(Consumer<Duration> notify) {
            super(notify);
        }
        
        @Override
        final void runImpl(Consumer<Duration> notify) {
            // The measured duration is taken as part of stopping, so it is fixed before the
            // consumer is called.
            Duration actual = Timer.this.stopAndGetDuration();
            notify.accept(actual);
        }
        
    }
    
}
