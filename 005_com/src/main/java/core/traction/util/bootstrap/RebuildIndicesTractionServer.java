/*
 * Runs the server solely to rebuild the indices of the current journal and then leave. The trigger
 * (configured or requested) and kind (real or test) are fixed by one of the three factories. Once
 * the web server's connectors are bound with the rebuild servlet set, a new thread does the work
 * in doRebuild while the exit monitor starts alongside it. Success and failure both clear the
 * stored rebuild flag, then restart, shut down or wait for a keypress depending on mode and kind.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.OtherUserContext;
import core.traction.server.WebServer;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.AdminRecord_;

/**
 * Traction server wrapper for an indices rebuild, either configured to happen on startup or manually
 * requested (optionally as a test rebuild).
 */
public final class RebuildIndicesTractionServer extends AbstractSpecialTractionServer {
  /*
   * STATICS
   */

  public static final void clearRebuildProperty() {
    // Opened for writing as the super user, since the rebuild flag is kept in the server property
    // store.
    final PropStore serverProps = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(
        OtherUserContext.forUser(Engine.atoms.getSuperUser()));
    SimpleProperties.saveBoolean(serverProps, "rebuild", false);
    final int result = serverProps.commitChanges(AdminRecord_.createInstance());
    // Only a commit result of 1 is reported; clearing the flag keeps the next startup from
    // treating rebuild=true as set again.
    if (result == 1) {
      Debug.err.println("Unable to clear rebuild=true property from Traction.properties.");
    }
  }

  public static final RebuildIndicesTractionServer forConfigured() {
    return new RebuildIndicesTractionServer(TriggerMode.CONFIGURED, RebuildType.REAL);
  }

  public static final RebuildIndicesTractionServer forRequested() {
    return new RebuildIndicesTractionServer(TriggerMode.REQUESTED, RebuildType.REAL);
  }

  public static final RebuildIndicesTractionServer forTest() {
    return new RebuildIndicesTractionServer(TriggerMode.REQUESTED, RebuildType.TEST);
  }

  /*
   * MEMBERS
   */

  private final TriggerMode mode;

  private final RebuildType type;

  /*
   * CONSTRUCTION
   */

  private RebuildIndicesTractionServer(final TriggerMode $mode, final RebuildType $type) {
    this.mode = $mode;
    this.type = $type;
  }

  /*
   * INHERITED
   */

  @Override
  public final TractionServerType getType() {
    // The factories never pair CONFIGURED with TEST, so the configured branch need not look at the
    // rebuild kind, while a requested test rebuild maps to its own server type.
    return switch (this.mode) {
      case CONFIGURED -> TractionServerType.INDICES_REBUILD_CONFIGURED;
      case REQUESTED -> switch (this.type) {
        case REAL -> TractionServerType.INDICES_REBUILD_REQUESTED;
        case TEST ->TractionServerType.TEST_INDICES_REBUILD_REQUESTED;
      };
    };
  }

  @Override
  protected final WebServer.InitializationParameters getWebServerInitializationParameters() {
    return new IndicesRebuildInitializationParameters();
  }

  /*
   * PRIVATE
   */

  // ** ----- ----- COMPONENT ENUMS AND TYPES ----- ----- **

  private static enum TriggerMode {
    CONFIGURED, REQUESTED;
  }

  private static enum RebuildType {
    REAL, TEST;
  }

  // ** ----- ----- WEB SERVER SERVLETS INITIAL PARAMETERS ----- ----- **

  private final class IndicesRebuildInitializationParameters implements WebServer.InitializationParameters {
    /*
     * INHERITED
     */

    @Override
    public final WebServer.ServletsMode getServletsMode() {
      return WebServer.ServletsMode.INDICES_REBUILD;
    }

    @Override
    public final void onBeforeBindWebServerConnectors() throws CannotInitializeException {}

    @Override
    public final void onAfterBindWebServerConnectors() throws CannotInitializeException {
      RebuildIndicesTractionServer.this.getRebuildWrapperThread().start();
      RebuildIndicesTractionServer.this.startExitMonitor();
    }
  }

  /**
   * Builds a fresh, unstarted thread on each call, so each call would yield a separate rebuild
   * thread; only onAfterBindWebServerConnectors calls it.
   */
  private final Thread getRebuildWrapperThread() {
    return new Thread(new Runnable() {
      @Override
      public final void run() {
        RebuildIndicesTractionServer.this.doRebuild();
      }
    });
  }

  private final void doRebuild() {
    // Any exception from the journal manager call is caught here, logged as fatal and routed to
    // the failure path, so the thread ends in a chosen exit rather than just dying.
    try {
      Engine.admin.getJournalManager().notifyWebServiceReady();
      this.handleRebuildSuccess();
    } catch (final Exception e) {
      Debug.logFatal(e, "Rebuild FAILED");
      this.handleRebuildFailure();
    }
  }

  private final void handleRebuildSuccess() {
    clearRebuildProperty();
    if (this.type == RebuildType.TEST) {
      Debug.err.println("Test rebuild complete. Now restarting server.");
      Engine.shutdown.shutdown(false);
    } else {
      Debug.err.println("Rebuild complete. Now restarting server.");
      Engine.shutdown.shutdown(false, 3);
    }
  }

  private final void handleRebuildFailure() {
    clearRebuildProperty();
    // A failed test rebuild shuts down the same way a successful one does. A real one restarts
    // when configured, but when requested from the arguments it sets exit code -1 and waits for a
    // keypress before exiting.
    if (this.type == RebuildType.TEST) {
      Engine.shutdown.shutdown(false);
    } else {
      switch (this.mode) {
        case CONFIGURED:
          Debug.err.println("The server is now restarting.");
          Engine.shutdown.shutdown(false, 3);
          break;
        case REQUESTED:
          Debug.err.println("The server is now shutting down.");
          Engine.shutdown.setExitCode(-1);
          Engine.shutdown.exitTractionAfterKeypress();
          break;
      }
    }
  }
}
