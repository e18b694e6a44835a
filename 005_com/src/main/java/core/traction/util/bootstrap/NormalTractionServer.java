/*
 * Runs the server in its everyday mode by handing the web server parameters that select the normal
 * servlet set and hook startup work around the binding of its connectors. Before binding, it only
 * arranges for the task processor, and only when a current journal exists. After binding, it
 * brings up the request timeout, journal web service readiness, the shutdown hook, stats
 * collection, notifications, feeds and the license listener, then starts the exit monitor.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.CannotInitializeException;

import core.traction.Engine;
import core.traction.sdk.event.Notifier_;
import core.traction.sdk.feed.FeedManager_;
import core.traction.server.WebServer;
import core.traction.server.background.StatsThread;
import core.traction.util.task.TaskProcessor;

import tsi.admin.ServerAdmin;
import tsi.config.PluginFactory_;
import tsi.util.ThreadLocalData_;

public final class NormalTractionServer extends AbstractWebBasedTractionServer {
  /*
   * INHERITED
   */

  @Override
  public final TractionServerType getType() {
    return TractionServerType.NORMAL;
  }

  @Override
  protected final WebServer.InitializationParameters getWebServerInitializationParameters() {
    return new NormalWebServerInitializationParameters();
  }

  /*
   * PRIVATE
   */

  // ** ----- ----- WEB SERVER SERVLETS INITIAL PARAMETERS ----- ----- **

  private final class NormalWebServerInitializationParameters implements WebServer.InitializationParameters {
    /*
     * INHERITED
     */

    @Override
    public final WebServer.ServletsMode getServletsMode() {
      return WebServer.ServletsMode.NORMAL;
    }

    @Override
    public final void onBeforeBindWebServerConnectors() throws CannotInitializeException {
      // Start the task processor if we have a current journal.
      if (ServerAdmin.hasCurrentJournal()) {
        // Skipped when there is no current journal, so a server without one never has the task
        // processor started from here.
        TaskProcessor.startWhenWebServerStarted();
      }
    }

    @Override
    public final void onAfterBindWebServerConnectors() throws CannotInitializeException {
      ThreadLocalData_.initRequestTimeoutDuration();
      Engine.admin.getJournalManager().notifyWebServiceReady();

      Engine.shutdown.setupShutdownHook(); // Set up the shutdown hook for _this_ Traction server.

      // Start the stats collection thread.
      StatsThread.getInstance().start();

      Notifier_.notifyOfFirstServerInitialization();
      FeedManager_.firstInit();

      PluginFactory_.initCachedLicenseExpirationListener();
      // Runs last, after every other after-bind step has been started.
      NormalTractionServer.this.startExitMonitor();
    }
  }
}
