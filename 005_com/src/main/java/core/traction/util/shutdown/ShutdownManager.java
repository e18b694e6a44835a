package core.traction.util.shutdown;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.TestResultHandler;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.sdk.OtherUserContext;
import core.traction.server.WebServer;
import core.traction.util.bootstrap.ArgumentInterpreter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;

/**
 * Manages the shutdown of all components of the system, waiting for critical
 * operations such as email processing, modifying record data, and updating the
 * full text index to finish before exiting.
 * <p>
 * The tracking of these critical operations is centralized in the
 * {@link UninterruptibleOperationsTracker} instance, which is created when this
 * class is constructed.
 *
 * @see UninterruptibleOperationsTracker
 */
public final class ShutdownManager {

  /**
   * Default exit used until setExit replaces it; terminates the JVM, so shutdown hooks registered
   * through setupShutdownHook run after this call.
   */
  private static final Exit DEFAULT_EXIT = new Exit() {
    @Override
    public void exit(int useCode) {
      System.exit(useCode);
    }
  };

  /**
   * Exit codes returned to whatever launched the process; restartExitCode picks 3 or 4 to request
   * a restart, and 2 means stop without restart.
   */
  public static final int EXIT_CODE_UNKNOWN = 6;
  public static final int EXIT_CODE_MIGRATE_TO_WEBDAV = 5;
  public static final int EXIT_CODE_RESTART_REBUILD = 4;
  public static final int EXIT_CODE_RESTART = 3;
  public static final int EXIT_CODE_SHUTDOWN = 2;
  public static final int EXIT_CODE_ERROR = -1;

  /**
   * Replaceable exit action so tests can observe the exit code without terminating the JVM.
   */
  public static interface Exit {
    void exit(int code);
  }

  /**
   * Shutdown progress. Each phase records whether a safe shutdown opportunity was reached, whether
   * the shutdown was forced, and whether shutdown has begun. Only RUNNING reports not in shutdown.
   */
  private enum Phase {
    RUNNING                                       (false, false, false),
    EXIT_AFTER_KEYPRESS_WAITING                   (false, false, true),
    EXIT_AFTER_KEYPRESS_MAIN_WILL_EXIT            (false, false, true),
    EXIT_AFTER_KEYPRESS_FINISHING                 (false, false, true),
    NORMAL_SHUTDOWN_REQUESTED                     (false, false, true),
    AUTOMATIC_SHUTDOWN_FOR_UNAVAILABLE_WRAPPER_SERVICE(false,
        false, true),
    /**
     * Reached only when every operation tracker confirmed a safe shutdown; forceImmediateShutdown
     * treats these three safe phases as a stalled shutdown and retries the exit.
     */
    SAFE_SHUTDOWN_OPPPORTUNITY                    (true, false, true),
    SHUTTING_DOWN_WEB_SERVER_SAFE                 (true, false, true),
    EXIT_SAFE                                     (true, false, true),
    NORMAL_SHUTDOWN_COMPLETE                      (false, false, true),
    FORCED_SHUTDOWN_REQUESTED                     (false, true, true),
    FORCED_SHUTDOWN_RETRY                         (false, true, true),
    SHUTTING_DOWN_WEB_SERVER_FORCED               (false, true, true),
    EXIT_FORCED                                   (false, true, true),
    FORCED_SHUTDOWN_COMPLETE                      (false, true, true)
    ;

    private final boolean safeToShutDown;
    private final boolean forced;
    private final boolean inShutdown;

    private Phase(boolean safeToShutDown, boolean forced,
        boolean inShutdown) {
      this.safeToShutDown = safeToShutDown;
      this.forced = forced;
      this.inShutdown = inShutdown;
    }

    public final boolean isSafeToShutDown() {
      return safeToShutDown;
    }

    public final boolean isInShutdown() {
      return inShutdown;
    }

    public final boolean isForced() {
      return forced;
    }

  }

  private static final class Options {
    /**
     * Flag indicating whether the main method is ready to exit. Used to control
     * whether this manager should just system exit at the earliest opportunity or
     * signal the main method to have the process exit.
     */
    public volatile boolean mainListeningForExit = false;

    /** Whether the user must press a key to exit. */
    public volatile boolean requireExitKeypress = false;
  }

  private static final PrintWriter getErrorWriter() {
    if (Debug.err != null) {
      return Debug.err;
    } else {
      return new PrintWriter(System.err, true);
    }
  }

  /**
   * Created during class initialization, so the error writer is looked up lazily through the
   * supplier each time it is needed rather than captured here.
   */
  private static final ShutdownManager instance =
      createInstance(ShutdownManager::getErrorWriter);

  public static final ShutdownManager getInstance() {
    return instance;
  }

  @VisibleForTesting
  static final ShutdownManager createInstance(Supplier<PrintWriter> err) {
    return new ShutdownManager(err);
  }

  private static final void waitForAMoment() {
    // Pause briefly before continuing with the shutdown.
    ThreadsUtil.tryToSleep(2000);
  }

  private static final void debugWaitBeforeFinishing() {
    if (Debug.shutdown.enabled()) {
      // Keep the shutdown thread running for 10 seconds while shutdown
      // debugging is enabled.
      Debug.shutdown.println("Shutdown invocation thread sleeping now, " +
          "waiting for exit to complete.");
      // Counts down from 10 to 1, sleeping one second per step, for about 10 seconds in total.
      for (int i = 10; i > 0; i--) {
        ThreadsUtil.tryToSleep(1000);
        Debug.shutdown.println(i, " seconds to shutdown thread return");
      }
      Debug.shutdown.println("If invoked by control-c, shutdown thread will " +
          "now exit, which should terminate the server.");
    }
  }

  /**
   * The exit code used when the process exits. Set during shutdown to
   * indicate whether a restart should be attempted.
   */
  public volatile int exitCode = 0;

  /** Flag controlling whether it's time for the system to exit. */
  private volatile boolean timeToExit = false;

  /**
   * Written from several threads without locking; readers copy it into a local before testing more
   * than one property.
   */
  private volatile Phase phase;

  private final Options options = new Options();

  /** The controller for critical operations special care must be taken with. */
  private final UninterruptibleOperationsTracker opTracker;

  /** Flag making sure the shutdown hook is only registered once. */
  private final AtomicBoolean shutdownHookSetUp = new AtomicBoolean(false);

  /** Flag for the shutdown hook to make sure it's only run once. */
  private final AtomicBoolean shutdownHookAlreadyRan = new AtomicBoolean(false);

  /** Thread to use for the control-c shutdown hook. */
  private final Thread shutdownHook = new Thread(this::runShutdownHook);

  private volatile Exit exit;

  private final Supplier<PrintWriter> err;

  /** Creates a new ShutdownManager. */
  private ShutdownManager(Supplier<PrintWriter> err) {
    this.err = err;
    this.phase = Phase.RUNNING;
    // Each manager owns its own tracker, so test instances do not share tracker state with the
    // singleton.
    this.opTracker = UninterruptibleOperationsTracker.createInstance();
    setExit(DEFAULT_EXIT);
  }

  private final void runShutdownHook() {
    // The hook thread can only be started once by the JVM, but this guard also stops a direct
    // second call from shutting down twice.
    if (shutdownHookAlreadyRan.getAndSet(true)) {
      // Shutdown Hook already ran.
      return;
    }
    // When shutdown already told main to exit, the JVM is exiting because of that shutdown, so
    // starting another shutdown from the hook would recurse.
    if (timeToExit()) {
      Debug.shutdown.println("Exit called shutdown hook -- falling through " +
          "instead of invoking recursive shutdown.");
      return;
    }
    Debug.err.println("Control-c or signal 2 detected. Initiating shutdown " +
        "sequence.");
    shutdown(/* rebuildOnNext= */ false, EXIT_CODE_SHUTDOWN);
  }

  public final void setExit(Exit exit) {
    this.exit = exit;
  }

  /**
   * Gets the operations tracker for this manager.
   */
  public final UninterruptibleOperationsTracker getOperationsTracker() {
    return opTracker;
  }

  public final ExitMonitor getExitMonitor(ArgumentInterpreter argumentInterpreter,
      GetProperty property) {
    return new ExitMonitor(argumentInterpreter, property);
  }

  /**
   * Exits with the code stored by the last shutdown request, or 0 if none was made.
   */
  public final void onAfterStopNormalService() {
    systemExit(exitCode);
  }

  /**
   * Shuts down with the normal shutdown exit code, first setting whether a
   * rebuild should be performed on the next startup.
   */
  public final void shutdown(boolean rebuildOnNext) {
    shutdown(rebuildOnNext, EXIT_CODE_SHUTDOWN);
  }

  public final void tryToSetRebuildOnNextStartup(boolean rebuildOnNext) {
    // Set a property in the Traction.properties file to signal whether a
    // rebuild should be performed on startup.
    try {
      ServerAdmin.setRebuildOnNextStartup(rebuildOnNext,
          OtherUserContext.forUser(Engine.atoms.getSuperUser()));
    } catch (IOException | SettingsChangeException e) {
      Debug.logError(e, "Failed to set rebuild= property in Traction.properties");
    }
  }

  public final void shutdown(boolean rebuildOnNext, int exitCode) {
    // A failure to record the rebuild flag is only logged, so shutdown continues regardless.
    tryToSetRebuildOnNextStartup(rebuildOnNext);
    shutdown(exitCode);
  }

  public final void shutdown(int exitCode) {
    // Daemons are stopped before the phase changes, so they stop even if the wait for operations
    // later blocks.
    ConfigurationManager.getDaemonFactory().shutdown();

    phase = Phase.NORMAL_SHUTDOWN_REQUESTED;

    // Blocks until all trackers confirm or a forced shutdown is signalled; the phase becomes
    // SAFE_SHUTDOWN_OPPPORTUNITY only on full confirmation.
    waitForSafeShutdownOpportunity(exitCode);

    Debug.err.println();
    Debug.err.println("Pre-shutdown operations complete.");

    WebServer serve = WebServer.getInstance();
    if (serve != null) {
      // The phase may already have been switched to a forced one by forceImmediateShutdown running
      // on another thread during the wait.
      if (phase.isForced()) {
        phase = Phase.SHUTTING_DOWN_WEB_SERVER_FORCED;
      } else {
        phase = Phase.SHUTTING_DOWN_WEB_SERVER_SAFE;
      }
      serve.requestStop();
    }

    exit(exitCode);
  }

  public final void exit(int code) {
    if (phase.isForced()) {
      phase = Phase.EXIT_FORCED;
    } else {
      phase = Phase.EXIT_SAFE;
    }
    // Statistics are written only when a journal is loaded and it is of the normal type.
    if (ServerAdmin.hasCurrentJournal()) {
      // Write the stats ONLY if it's a normal Journal.
      if (Engine.traction.getType().isNormal()) {
        // Writes the stats upon exit.
        Debug.stats.println(Stats.renderText());
      }
    }

    // Unlock the journal before exiting.
    unlockJournal();

    debugDiagnosticTrace();

    // When main is listening, exit only sets the flag and returns; main performs the process exit.
    // Otherwise the process exits here and later lines may not run.
    waitForAMoment();
    if (options.mainListeningForExit) {
      Debug.shutdown.println("Signalling main to exit.");
      tellMainToExit();
      Debug.shutdown.println("Completed signalling main to exit.");
    } else {
      Debug.shutdown.println("Main not yet listening for exit, so just " +
          "calling System.exit.");
      systemExit(code);
    }

    // Keeps this thread alive while main exits, for debugging a control-c hook that would
    // otherwise return early.
    debugWaitBeforeFinishing();
  }

  /**
   * Sets whether the user must press a key in order to exit.
   */
  public final void setRequireExitKeypress(boolean require) {
    options.requireExitKeypress = require;
  }

  public final boolean getRequireExitKeypress() {
    return options.requireExitKeypress;
  }

  /**
   * Blocks on standard input while the flag is set; any read error is ignored and exit proceeds as
   * if a key was pressed.
   */
  public final void exitTractionAfterKeypress() {
    if (options.requireExitKeypress) {
      err.get().println(getPressEnterToExitMessage());
      try {
        // Wait for the user to press enter.
        System.in.read();
      } catch (Exception ignore) {
      }
    }
    phase = Phase.EXIT_AFTER_KEYPRESS_MAIN_WILL_EXIT;
    // If a shutdown already signalled main, that shutdown owns unlocking and exiting, so this path
    // must not call systemExit and cut it short.
    if (timeToExit()) {
      // A shutdown process was already requested.
      // It's up to that shutdown process to wind down Traction properly before
      // main will exit.
      // Don't start any more shutdown processes that will prevent Traction
      // from fully winding down before main exits.
      return;
    }

    // Unlock the journal before exiting.
    unlockJournal();
    debugDiagnosticTrace();

    waitForAMoment();

    systemExit(exitCode);
  }

  public final boolean inShutdown() {
    return phase.isInShutdown();
  }

  /**
   * Forces Traction to shutdown now.
   */
  public final void forceImmediateShutdown() {
    // Local copy so that the decisions below use one consistent phase despite concurrent updates.
    Phase currentPhase = phase;
    if (currentPhase.isForced()) {
      forceShutdownLog(currentPhase, "Received another request to force an " +
          "immediate shutdown.");
      waitForAMoment();
      currentPhase = phase;
    } else {
      forceShutdownLog(currentPhase, "Received request to force an " +
          "immediate shutdown.");
    }
    phase = Phase.FORCED_SHUTDOWN_REQUESTED;
    // Only trackers of a shutdown that has not yet reached a safe opportunity are forced; a second
    // forced request sees a forced phase, which is never safe, and forces them again.
    if (!currentPhase.isSafeToShutDown()) {
      forceShutdownLog(currentPhase, "Notifying service operation trackers " +
          "of forced shutdown.");
      getOperationsTracker().forceImmediateShutdown();
      waitForAMoment();
      currentPhase = phase;
    }
    // A safe phase here means operations finished but exit did not happen, so exit is attempted
    // again with the stored exit code.
    if (currentPhase.isSafeToShutDown()) {
      forceShutdownLog(currentPhase, "A safe shutdown opportunity was " +
          "obtained, but shutdown appears to have stalled.");
      waitForAMoment();
      currentPhase = phase;
      phase = Phase.FORCED_SHUTDOWN_RETRY;
      forceShutdownLog(currentPhase, "Trying to exit now.");
      exit(exitCode);
    } else {
      forceShutdownLog(currentPhase, "The original shutdown request should " +
          "now complete normally.");
      waitForAMoment();
      currentPhase = phase;
    }
  }

  private final void forceShutdownLog(Phase logPhase, String msg) {
    Debug.err.println("[Shutdown Manager - force immediate shutdown - " +
        logPhase + "] - " + msg);
  }

  public final void setExitCode(int exitCode) {
    this.exitCode = exitCode;
  }

  public final void setMainListeningForExit(boolean val) {
    options.mainListeningForExit = val;
  }

  /**
   * Only sets the flag; main must poll timeToExit to actually exit.
   */
  public final void tellMainToExit() {
    timeToExit = true;
  }

  public final void onWrapperServiceUnavailable(int exitCode) {
    // Phase is set before shutdown, which overwrites it with NORMAL_SHUTDOWN_REQUESTED right away.
    phase = Phase.AUTOMATIC_SHUTDOWN_FOR_UNAVAILABLE_WRAPPER_SERVICE;
    shutdown(exitCode);
  }

  public final boolean timeToExit() {
    if (Debug.shutdown.enabled()) {
      Debug.shutdown.println("Time to exit = " + timeToExit);
    }
    return timeToExit;
  }

  public final void setupShutdownHook() {
    // Ensure the shutdown hook is only added once.
    if (shutdownHookSetUp.getAndSet(true)) {
      throw new IllegalStateException("Shutdown hook already set up.");
    }
    try {
      // Register shutdown hook to run when control-C is triggered.
      Runtime.getRuntime().addShutdownHook(shutdownHook);
    } catch (IllegalArgumentException | IllegalStateException
        | SecurityException e) {
      PrintWriter useErr = err.get();
      useErr.println("WARNING: Shutdown hook could not be added.");
      e.printStackTrace(useErr);
    }
  }

  private final void waitForSafeShutdownOpportunity(int exitCode) {
    // Exit code is recorded before waiting, so a forced retry from another thread exits with this
    // code.
    setExitCode(exitCode);
    if (getOperationsTracker().waitForSafeShutdown()) {
      phase = Phase.SAFE_SHUTDOWN_OPPPORTUNITY;
    }
  }

  private final void debugDiagnosticTrace() {
    if (Debug.shutdown.enabled()) {
      Debug.shutdown.printStackTrace(new Throwable(
          "Shutdown diagnostic trace (phase = " + phase + ")"));
    }
  }

  private final void unlockJournal() {
    if (Engine.admin != null) {
      Engine.admin.getJournalManager().getLockManager().unlockInstance(
          TestResultHandler.NO_OP_HANDLER);
    }
  }

  /**
   * Exits immediately without waiting for any handlers or shutdowns.
   */
  private final void systemExit(int useCode) {
    // Marks completion before the exit call because exit may never return.
    if (phase.isForced()) {
      phase = Phase.FORCED_SHUTDOWN_COMPLETE;
    } else {
      phase = Phase.NORMAL_SHUTDOWN_COMPLETE;
    }
    err.get().println("Exiting with code "+useCode+".");
    if (Engine.journal != null) {
      Engine.journal.debugLogOnExit();
    }
    exit.exit(useCode);
  }

  private static final String getPressEnterToExitMessage() {
    return i18n.core("console_message_press_enter_to_exit_traction",
        "\nPress the enter key to exit TeamPage.");
  }

}
