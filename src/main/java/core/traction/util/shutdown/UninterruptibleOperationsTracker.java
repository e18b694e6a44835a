package core.traction.util.shutdown;

import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Container for tracking the operations happening during a normal run of the
 * system that should not be interrupted. Used by {@link ShutdownManager} to
 * orchestrate a safe shutdown. The tracked operations are:
 * <ol>
 * <li>Email reading.
 * <li>SDK edit operations.
 * <li>SDK admin operations.
 * <li>Record processing.
 * <li>Full-text index updates.
 * <li>WebDAV requests.
 * <li>Critical background tasks.
 * <li>Event listener task scheduling.
 * </ol>
 * <p>
 * Some trackers must wait for others to shut down first; these dependencies
 * are declared when the instance is constructed.
 *
 * @see ShutdownManager
 */
public final class UninterruptibleOperationsTracker {

  public static final UninterruptibleOperationsTracker createInstance() {
    return new UninterruptibleOperationsTracker();
  }

  private final ConcurrentOperationTracker mailboxRead = new ConcurrentOperationTracker(
      "Email Reading Service");
  private final ConcurrentOperationTracker sdkEdit = new ConcurrentOperationTracker(
      "SDK Edit APIs");
  private final ConcurrentOperationTracker sdkAdmin = new ConcurrentOperationTracker(
      "SDK Admin APIs");
  private final ConcurrentOperationTracker recordProcessor = new ConcurrentOperationTracker(
      "Record Processor");
  private final ConcurrentOperationTracker indexUpdate = new ConcurrentOperationTracker(
      "Fulltext Index Update Service");
  private final ConcurrentOperationTracker webdav = new ConcurrentOperationTracker("WebDAV Service");
  private final ConcurrentOperationTracker criticalBackgroundTasks = new ConcurrentOperationTracker(
      "Critical Background Task Queue");
  private final ConcurrentOperationTracker eventListenerTaskScheduler = new ConcurrentOperationTracker(
      "Event Listener Task Scheduler");

  private final AtomicBoolean waitForSafeShutdown = new AtomicBoolean(false);
  private final AtomicBoolean forceImmediateShutdown = new AtomicBoolean(false);

  /**
   * Dependencies declared here decide the order in which trackers are allowed to finish; for
   * example the record processor waits for both SDK edit and SDK admin.
   */
  private UninterruptibleOperationsTracker() {
    sdkEdit.mustWaitFor(mailboxRead);

    recordProcessor.mustWaitFor(sdkEdit);
    recordProcessor.mustWaitFor(sdkAdmin);

    webdav.mustWaitFor(sdkEdit);
    webdav.mustWaitFor(recordProcessor);

    eventListenerTaskScheduler.mustWaitFor(sdkEdit);
    eventListenerTaskScheduler.mustWaitFor(sdkAdmin);
    eventListenerTaskScheduler.mustWaitFor(webdav);

    criticalBackgroundTasks.mustWaitFor(eventListenerTaskScheduler);

    // The index update tracker has no dependencies.
  }

  /**
   * Returns the tracker for email reading operations.
   */
  public final OperationTracker mailboxRead() {
    return mailboxRead;
  }

  /**
   * Returns the tracker for SDK edit operations.
   */
  public final OperationTracker sdkEdit() {
    return sdkEdit;
  }

  /**
   * Returns the tracker for SDK admin operations.
   */
  public final OperationTracker sdkAdmin() {
    return sdkAdmin;
  }

  /**
   * Returns the tracker for record processor operations.
   */
  public final OperationTracker recordProcessor() {
    return recordProcessor;
  }

  /**
   * Returns the tracker for full-text index update operations.
   */
  public final OperationTracker indexUpdate() {
    return indexUpdate;
  }

  /**
   * Returns the tracker for WebDAV operations.
   */
  public final OperationTracker webdav() {
    return webdav;
  }

  public final OperationTracker criticalBackgroundTasks() {
    return criticalBackgroundTasks;
  }

  public final OperationTracker eventListenerTaskScheduler() {
    return eventListenerTaskScheduler;
  }

  /**
   * Waits for operations to safely shutdown and returns <code>true</code> if all
   * trackers have safely shut down. Returns <code>false</code> otherwise, for
   * example when a forced immediate shutdown was requested.
   */
  public final boolean waitForSafeShutdown() {
    // Can return false even after waiting, for example when forced or when a repeat call returns
    // at once without waiting.
    waitForSafeShutdown_();
    return allTrackersSafelyShutDown();
  }

  private final void waitForSafeShutdown_() {
    // Only the first caller waits; later callers, including forceImmediateShutdown, return at once
    // and just report the current tracker state.
    if (waitForSafeShutdown.getAndSet(true)) {
      Debug.shutdown.println("Safe shutdown already requested.");
      return;
    }
    ConcurrentOperationTracker[] trackers = allTrackers();
    // One count per tracker; each tracker counts down once it confirms shutdown.
    CountDownLatch onShutdownConfirmed = new CountDownLatch(trackers.length);

    printDebugSummary(false);

    // A forced shutdown request is checked before each tracker is shut down
    // and on each iteration of the waiting loop.

    for (ConcurrentOperationTracker tracker : trackers) {
      if (checkImmediateShutdownRequested()) {
        // Forced shutdown.
        return;
      }
      tracker.shutdown(onShutdownConfirmed);
    }
    int waitTimes = 0;
    long start = System.currentTimeMillis();
    while (!checkImmediateShutdownRequested() && onShutdownConfirmed.getCount() > 0) {
      // Logs a warning on every fourth wait round, about every 20 seconds, skipping the first
      // round.
      if (waitTimes > 0 && waitTimes % 4 == 0) {
        // Log a warning occasionally if the wait is taking a long time.
        Debug.logWarning("Waiting for safe shutdown is taking a long time: "
            + DurationFormats.getFormattedDuration(System.currentTimeMillis() - start));
      }
      // Start printing debug info once the shutdown's been worked on
      // for a little while, just to figure out what's going on.
      printDebugSummary(waitTimes > 3);

      try {
        // A 5 second wait per round, so a forced request is noticed within about 5 seconds.
        if (onShutdownConfirmed.await(5, TimeUnit.SECONDS)) {
          return;
        }
      } catch (InterruptedException e) {
        // An interrupt does not end the wait; the loop keeps waiting until the trackers confirm or
        // shutdown is forced.
        Debug.logWarning(Debug.shutdown, e, "Interrupted while waiting for trackers to shut down");
      }
      waitTimes++;
    }
  }

  private final boolean allTrackersSafelyShutDown() {
    for (ConcurrentOperationTracker tracker : allTrackers()) {
      if (!tracker.hasSafelyShutDown()) {
        return false;
      }
    }
    return true;
  }

  public final void forceImmediateShutdown() {
    // The flag is set before the call so a waiting thread's loop sees it; the call itself returns
    // at once if a wait is already running.
    forceImmediateShutdown.set(true);
    waitForSafeShutdown();
  }

  public final void printDebugSummary(boolean force) {
    if (Debug.shutdown.enabled()) {
      printDebugSummary(Debug.shutdown);
    } else if (force) {
      printDebugSummary(Debug.log);
    }
  }

  private final void printDebugSummary(PrintWriter log) {
    for (ConcurrentOperationTracker manager : allTrackers()) {
      manager.printSummary(log);
    }
  }

  /**
   * Synchronized so concurrent checks do not interleave their forced shutdowns of the trackers;
   * trackers are forced on every check while the flag is set.
   */
  private final synchronized boolean checkImmediateShutdownRequested() {
    if (forceImmediateShutdown.get()) {
      Debug.logWarning("Forced shutdown signal received; " + "shutting down all operation trackers.");
      forceAllTrackersToShutDown();
      return true;
    }
    return false;
  }

  private final void forceAllTrackersToShutDown() {
    for (ConcurrentOperationTracker tracker : allTrackers()) {
      tracker.forceShutdown();
    }
  }

  /**
   * A new array on each call; the order is the order in which shutdown is started and summaries
   * are printed.
   */
  private final ConcurrentOperationTracker[] allTrackers() {
    return new ConcurrentOperationTracker[] { mailboxRead, sdkEdit, sdkAdmin, recordProcessor, webdav,
        eventListenerTaskScheduler, criticalBackgroundTasks, indexUpdate };
  }

}
