/*
 * Base for a named daemon thread that repeats a subclass-defined cycle at a configurable interval
 * until a stop is requested or the server shuts down. start() reads the interval and starts the
 * thread, which first polls every 500 ms until wouldBeReadyToRun() holds and then alternates
 * between an optional cycle and a sleep. Interrupting the thread, through requestStop() or
 * updateInterval(), cuts the sleep short so the loop rechecks its stop conditions and picks up a
 * new interval. Subclasses decide readiness, whether each cycle runs and what it does.
 */
package core.traction.server.background;

import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.util.bootstrap.TractionServer;

import java.io.PrintWriter;
import java.time.Duration;
import java.util.Date;

import tsi.admin.ServerAdmin;

public abstract class BackgroundCyclicThread {

    protected static final void tryToWaitForAShortTime() {
        ThreadsUtil.tryToSleep(500L);
    }

    protected static boolean isReadyToGenerateViews() {
        final TractionServer server = Engine.traction;
        return server == null ? false : server.isReadyToGenerateViews();
    }

    /**
     * Writes to stderr when Debug.log has not been set.
     */
    private static final void logError(Throwable e, String message) {
        if (Debug.log == null) {
            Debug.formatError(new PrintWriter(System.err), e, message);
        }
        else {
            Debug.logError(e, message);
        }
    }



    /**
     * Set by the worker thread on entry, so it shows the thread actually began, not just that
     * start() was called.
     */
    private volatile boolean started = false;

    private volatile boolean stopRequested = false;

    private final Thread thread;

    /**
     * Volatile because start() and updateInterval() write it from caller threads while the worker
     * reads it before each sleep.
     */
    private volatile Duration interval;
    /**
     * Stays true through the first pass of the main loop, including a skipped pass, and is then
     * cleared by the worker.
     */
    private boolean firstCycle;
    private final Runnable executionTarget = new Runnable() {
        @Override
        public final void run() {
            cycleUntilShuttingDownOrStopped();
        }
    };

    protected BackgroundCyclicThread(String name) {
        this.thread = new Thread(executionTarget, name);
        thread.setDaemon(true);
        firstCycle = true;
    }

    public final void setPriority(int priority) {
        thread.setPriority(priority);
    }

    /**
     * The interrupt wakes the thread from its interval sleep, so the flag is seen without waiting
     * out a whole interval.
     */
    public final void requestStop() {
        stopRequested = true;
        thread.interrupt();
    }

    public final boolean stopRequested() {
        return stopRequested;
    }

    protected boolean requiresCurrentJournal() {
        return true;
    }


    protected final boolean wasStarted() {
        return started;
    }

    protected final boolean isRunning() {
        return thread.isAlive();
    }

    protected final void interrupt() {
        thread.interrupt();
    }


    private final void checkNotAlreadyStartedX() throws IllegalStateException {
        if (thread.isAlive()) {
            throw new IllegalStateException("Attempt to start a background cyclic thread that is already running (" + this
                    + ").");
        }
    }

    public final synchronized void start() {

        // Without a current journal, a subclass that requires one is silently not started.
        if (requiresCurrentJournal() && !ServerAdmin.hasCurrentJournal()) {
            return;
        }

        try {
            checkNotAlreadyStartedX();
        }
        catch (Exception e) {
            logError(e, "This thread should only be started once");
        }

        setCycleInterval();

        if (Debug.log != null) {
            Debug.logInfo("Starting " + this + ".");
        }

        thread.start();
    }

    /**
     * The interrupt ends the current sleep so the new interval applies at once; if the thread is
     * in a cycle instead, that cycle receives the interrupt.
     */
    public final void updateInterval() {
        setCycleInterval();
        thread.interrupt();
    }

    private final void setCycleInterval() {
        this.interval = getCycleInterval();
    }

    protected final boolean isFirstCycle() {
        return firstCycle;
    }


    protected abstract Duration getCycleInterval();

    private final void cycleUntilShuttingDownOrStopped() {

        this.started = true;


        // Stop and shutdown are checked only after each 500 ms wait.
        while (!wouldBeReadyToRun()) {

            tryToWaitForAShortTime();

            if (Engine.shutdown.inShutdown()) {
                Debug.background.println(this, ": aborting startup (server shutting down).");
                return;
            }

            if (stopRequested) {
                Debug.background.println(this, ": aborting startup (stop requested).");
                return;
            }
        }


        for (;;) {

            if (Engine.shutdown.inShutdown() || stopRequested) {
                break;
            }

            if (shouldRunCurrentCycle()) {
                final Date cycleRunTime = new Date();
                doACycleSafe(cycleRunTime);
            }

            firstCycle = false;

            waitAnInterval();
        }

        if (stopRequested) {
            Debug.background.println(this, ": stopping (stop requested).");
        }
        else {
            Debug.background.println(this, ": stopping (server shutting down).");
        }
    }

    private final boolean shouldRunCurrentCycle() {
        // Reads as (firstCycle && noOpOnFirstCycle()) ? false : shouldRunACycle(). For example,
        // with noOpOnFirstCycle true the first pass skips without asking shouldRunACycle and then
        // waits one interval.
        return firstCycle && noOpOnFirstCycle() ? false : shouldRunACycle();
    }

    protected boolean noOpOnFirstCycle() { return false; }

    protected abstract boolean shouldRunACycle();

    protected boolean wouldBeReadyToRun() { return isReadyToGenerateViews(); }

    /**
     * Interruptions and runtime failures are logged and the loop carries on with the next
     * interval; an Error is logged and rethrown, which ends the thread.
     */
    private final void doACycleSafe(Date cycleRunTime) {
        Debug.background.println(this, ": running a cycle");
        try {
            doACycle(cycleRunTime);
        }
        catch (InterruptedBackgroundCyclicTaskException e) {
            Debug.logInfo(e, this + " responded to an interruption");
        }
        catch (RuntimeException e) {
            Debug.logSevere(e, this + " had an unexpected failure; it may persist on the next cycle unless the "
                    + "underlying problem is fixed");
        }
        catch (Error e) {
            Debug.logFatal(e, this + " unexpectedly crashed");
            throw e;
        }
    }

    protected abstract void doACycle(Date cycleRunTime) throws InterruptedBackgroundCyclicTaskException;

    private final void waitAnInterval() {
        try {
            // An interrupted sleep just returns to the loop, which rechecks stop and shutdown
            // before doing anything else.
            Thread.sleep(interval);
        }
        catch (InterruptedException e) {
            Debug.logInfo(e, this + ": interrupted while waiting for the next opportunity to run.");
        }
    }

    @Override
    public String toString() {
        return "background cyclic task " + getClass().getName() + " (" + thread.getName() + ")"
            + " with interval " + DurationFormats.getFormattedDuration(interval);
    }

    public final String getThreadName() {
        return thread.getName();
    }
}
