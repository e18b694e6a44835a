package core.traction.server.background;

import com.bralatix.Traction;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;

import java.io.PrintWriter;
import java.util.Date;

import tsi.admin.ServerAdmin;

/**
 * Base class for threads that run cyclically in the background at the server.
 */
public abstract class BackgroundCyclicThread {

    /* stopping, starting and reporting */

    /**
     * Pauses briefly.
     */
    protected static final void tryToWaitForAShortTime() {
        // The interruption of this sleep is absorbed by ThreadsUtil, so a caller must check the
        // shutdown state itself.
        ThreadsUtil.tryToSleep(500);
    }

    /**
     * Falls back to stderr because this can run before the log is configured.
     */
    private static final void logError(Throwable e, String description) {
        if (Debug.log != null) {
            Debug.logError(e, description);
        } else {
            Debug.formatError(new PrintWriter(System.err), e, description);
        }
    }

    private volatile boolean started = false;

    /**
     * Only accessed on the background thread, so it is not volatile.
     * <p/>
     * See cycleUntilShuttingDown()
     */
    private boolean firstCycle;

    /**
     * Use this to answer a question about whether this thread should do any work at all
     *
     * @return true if there is a current journal
     */
    protected final boolean willRun() {
        if (ServerAdmin.hasCurrentJournal()) return true;
        return false;
    }

    /**
     * @return true if the thread's run loop has been entered
     */
    protected final boolean wasStarted() {
        return this.started;
    }

    /**
     * @return true if the underlying thread is running
     */
    protected final boolean isRunning() {
        return thread.isAlive();
    }

    /**
     * Interrupts the underlying thread.
     */
    protected final void interrupt() {
        thread.interrupt();
    }

    /**
     * Starts the underlying thread if there is a current journal.
     */
    public final synchronized void start() {
        // Silently fail to start anything if the current journal is not set yet
        if (!ServerAdmin.hasCurrentJournal()) return;
        try {
            // A second start is only logged, and thread.start() below still runs, which then
            // throws IllegalThreadStateException.
            checkNotAlreadyStartedX();
        } catch (Exception e) {
            logError(e, "This thread should only be started once");
        }
        // Read before the thread starts, so the first wait uses the current setting.
        setCycleIntervalSecs();
        if (Debug.log != null) Debug.logInfo("Starting " + thread.getName() + " thread.");
        thread.start();
    }

    /**
     * Re-reads the cycle interval and interrupts the thread, so the new interval applies from the next wait.
     */
    public final void updateInterval() {
        setCycleIntervalSecs();
        // Interrupting cuts the current wait short; if a cycle is running, the interrupt reaches
        // whatever the cycle is blocked in instead.
        thread.interrupt();
    }

    /**
     * Sets the interval in milliseconds from {@link #getCycleIntervalSecs()}
     */
    private final void setCycleIntervalSecs() {
        // Seconds are converted to milliseconds, so 300 seconds gives 300000; the multiplication
        // is in long arithmetic.
        intervalMs = getCycleIntervalSecs() * 1000;
    }

    private final void checkNotAlreadyStartedX() throws IllegalStateException {
        if (thread.isAlive())
            throw new IllegalStateException("Attempt to start a background cyclic thread that is already running (" + thread.getName()
                                            + " " + getClass().getName() + ")");
    }

    /**
     * @return true during the first cycle
     */
    protected final boolean isFirstCycle() {
        return this.firstCycle;
    }

    /**
     * @return how long to wait between cycles
     */
    protected abstract long getCycleIntervalSecs();

    /**
     * Only override this if the default logic is wrong
     *
     * @return true if it is safe to do work
     */
    protected boolean wouldBeReadyToRun() {
        return Traction.isReadyToGenerateViews();
    }

    /**
     * @return true if no work should be done on the first cycle
     */
    protected boolean noOpOnFirstCycle() {
        return false;
    }

    /**
     * @return true if it would be safe and appropriate to do a unit of work
     */
    protected abstract boolean shouldRunACycle();

    /**
     * @param cycleRunTime the time at which this cycle started
     */
    protected abstract void doACycle(Date cycleRunTime) throws InterruptedBackgroundCyclicTaskException;

    /**
     * Describes this thread, including its cycle interval.
     */
    @Override
    public String toString() {
        return getClass().getName() + " (" + thread.getName() + ") with interval " + DurationFormats.getFormattedDuration(intervalMs);
    }

    /**
     * @return the name of the internal thread
     */
    public final String getThreadName() {
        return thread.getName();
    }

    /* protected */

    /**
     * Creates the internal daemon thread; it is not started yet.
     *
     * @param name the name of the internal thread
     */
    protected BackgroundCyclicThread(String name) {
        this.thread = new Thread(executionTarget, name);
        thread.setDaemon(true);
        this.firstCycle = true;
    }

    /**
     * Sets the priority, presumably before the thread is started
     */
    public final void setPriority(int priority) {
        this.thread.setPriority(priority);
    }

    /* internal state */

    /**
     * The underlying thread that runs the cycles.
     */
    private final Thread thread;

    /**
     * Milliseconds between cycles
     */
    private volatile long intervalMs;

    /**
     * Runs cycles until the server shuts down.
     */
    private final Runnable executionTarget = new Runnable() {
        @Override
        public final void run() {
            cycleUntilShuttingDown();
        }
    };

    private final void cycleUntilShuttingDown() {
        // Set on entry, before the readiness wait, so wasStarted() is true even while the loop is
        // still waiting.
        this.started = true;
        while (!wouldBeReadyToRun()) {
            tryToWaitForAShortTime();
            if (Engine.shutdown.inShutdown()) {
                Debug.background.println(this, ": aborting startup (server shutting down).");
                return;
            }
        }
        while (!Engine.shutdown.inShutdown()) {
            if (this.shouldRunCurrentCycle()) {

                // single time for all updatees
                Date cycleRunTime = new Date();
                doACycleSafe(cycleRunTime);
            }
            // Cleared after the first pass whether or not a cycle ran, so noOpOnFirstCycle skips
            // exactly one cycle.
            this.firstCycle = false;
            waitAnInterval();
        }
        Debug.background.println(this, ": stopping (server shutting down).");
    }

    private final boolean shouldRunCurrentCycle() {
        if (firstCycle && noOpOnFirstCycle()) return false;
        return shouldRunACycle();
    }

    /**
     * Runs a cycle, logging any failure.
     */
    private final void doACycleSafe(Date cycleRunTime) {
        Debug.background.println(this, ": running a cycle");
        try {
            this.doACycle(cycleRunTime);
        } catch (InterruptedBackgroundCyclicTaskException e) {
            Debug.logInfo(e, this + " responded to an interruption");
        } catch (RuntimeException e) {
            Debug.logSevere(e, this + " had an unexpected failure; it may persist on the next "
                                + "cycle unless the underlying problem is fixed");
        } catch (Error e) {
            Debug.logFatal(e, this + " unexpectedly crashed");
            // Errors are logged and rethrown, ending this thread; exceptions only end the cycle.
            throw e;
        }
    }

    private final void waitAnInterval() {
        try {
            // An interrupt from updateInterval or stop wakes this early; the loop then rechecks
            // shutdown.
            Thread.sleep(this.intervalMs);
        } catch (InterruptedException e) {
            Debug.logInfo(e, this + ": interrupted while waiting for the next opportunity to run.");
        }
    }
}
