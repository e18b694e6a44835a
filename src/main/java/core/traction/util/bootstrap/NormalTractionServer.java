package core.traction.util.bootstrap;

import com.bralatix.sdk.CannotInitializeException;

import core.traction.Engine;
import core.traction.sdk.event.SdkEventManager;
import core.traction.sdk.feed.FeedManager_;
import core.traction.server.WebServer;
import core.traction.server.background.StatsThread;
import core.traction.util.task.TaskProcessor;

import tsi.admin.ServerAdmin;
import tsi.config.PluginFactory_;
import tsi.util.ThreadLocalData_;

/**
 * This server mode is used for the default/normal mode of operation in which
 * all Traction Server functionality is made available.
 *
 */
public final class NormalTractionServer extends AbstractWebBasedTractionServer {

  public NormalTractionServer(final RunMode requestedMode) {
    super(requestedMode);
  }

  @Override
  public final TractionServerType getType() {
    return TractionServerType.NORMAL;
  }

  @Override
  protected final WebServer.InitializationParameters getWebServerInitializationParameters() {
    return new NormalWebServerInitializationParameters();
  }

  private final class NormalWebServerInitializationParameters implements WebServer.InitializationParameters {

    @Override
    public final WebServer.ServletsMode getServletsMode() {
      return WebServer.ServletsMode.NORMAL;
    }

    @Override
    public final void onBeforeBindWebServerConnectors() throws CannotInitializeException {
      // Without a current journal, task processing is not started here.
      if (ServerAdmin.hasCurrentJournal()) {
        // only start task processing when there is a current journal
        TaskProcessor.startWhenWebServerStarted();
      }
    }

    @Override
    public final void onAfterBindWebServerConnectors() throws CannotInitializeException {
      // Runs after the connectors are bound. The journal manager is notified before the shutdown
      // hook, statistics thread, SDK events, feeds and license listener are set up.
      ThreadLocalData_.initRequestTimeoutDuration();

      Engine.admin.getJournalManager().notifyWebServiceReady();

      Engine.shutdown.setupShutdownHook();
      /* Start the statistics collection thread. */
      StatsThread.getInstance().start();
      /* setup code for SDK notifications/feeds */
      // runs code for onServerInitialization
      SdkEventManager.getInstance().onServerInitialization();
      FeedManager_.firstInit();
      // Setup our cached license on a listener
      PluginFactory_.initCachedLicenseExpirationListener();

      // Started last, after every other service has been initialised.
      startExitMonitor();
    }

  }

}
