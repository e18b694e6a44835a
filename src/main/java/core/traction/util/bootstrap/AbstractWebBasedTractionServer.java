/*
 * Adds a web server on top of the available-server startup: onSecurityReady creates a web server
 * starter from the security setup's password, and runService starts it with subclass-supplied
 * parameters, then discards it. Both steps synchronize on this and check the starter field, so
 * creation must come before starting and each happens at most once per starter.
 * afterRunningService releases the instance lock and runs the shutdown follow-up.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.util.TestResultHandler;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.server.WebServer;
import core.traction.server.WebServerStartupFailureException;

import java.util.concurrent.TimeUnit;

public abstract class AbstractWebBasedTractionServer extends AbstractAvailableTractionServer {
    private WebServer.Starter serverStarter;
    
    
    
    protected AbstractWebBasedTractionServer(RunMode requestedMode) {
        super(requestedMode);
    }
    
    
    
    @Override
    protected final void onSecurityReady(SecuritySetup securitySetup) {
        synchronized (this) {
            if (serverStarter != null) throw new IllegalStateException("Server already started.");
            serverStarter = WebServer.createInstance(securitySetup.getPassword());
        }
    }
    
    @Override
    protected final void runService() {
        Engine.startup.printBasicServerAndJournalInfo();
        Engine.startup.printUserDirectoryInfo();
    
        boolean okay;
        synchronized (this) {
            if (serverStarter == null) throw new IllegalStateException("Server already initialized.");
            try {
                // The starter is cleared in finally whether startup succeeds or fails, so a second
                // runService throws IllegalStateException.
                serverStarter.start(getWebServerInitializationParameters());
                okay = true;
            }
            catch (WebServerStartupFailureException e) {
                okay = false;
                Debug.logFatal(e, "Web server startup failed");
            }
            finally {
                serverStarter = null;
            }
        }
        // The failure was already logged as fatal above; a short message is printed and
        // exitTractionAfterKeypress is called.
        if (!okay) {
            Debug.err.println("The server could not be started.");
            Engine.shutdown.exitTractionAfterKeypress();
        }
    }
    
    @Override
    protected final void afterRunningService() {
        // Unlock results are ignored through the no-op handler.
        Engine.admin.getJournalManager().getLockManager().unlockInstance(TestResultHandler.NO_OP_HANDLER);
        Engine.shutdown.onAfterStopNormalService();
    }
    
    
    public final boolean supportsBackgroundIngestion() {
        // Only normal-type servers report support for background ingestion.
        if (getType().isNormal()) return true;
        return false;
    }
    
    protected abstract WebServer.InitializationParameters getWebServerInitializationParameters();
    /**
     * Default recursive-request limit of 365 days; the special server overrides both the value and
     * the unit.
     */
    protected int getMaxRecursiveRequestTime() {
        return 365;
    }
    protected TimeUnit getMaxRecursiveRequestTimeUnit() {
        return TimeUnit.DAYS;
    }
}
