/*
 * Extends the startup sequence with an embedded web server. onSecurityReady creates the WebServer
 * with the password from the security setup. runService prints server, journal and user directory
 * information, then starts the web server with the subclass's parameters. afterRunningService
 * releases the instance lock and runs the post-stop shutdown step.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.util.TestResultHandler;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.server.WebServer;

import java.util.concurrent.TimeUnit;

public abstract class AbstractWebBasedTractionServer extends AbstractAvailableTractionServer {

	private volatile WebServer serve;

	protected AbstractWebBasedTractionServer() {}

    /**
    *
    * {@inheritDoc}
    *
    */
	@Override
	protected final void onSecurityReady(final SecuritySetup securitySetup) {
		serve = WebServer.createInstance(securitySetup.getPassword());
	}

    /**
    *
    * {@inheritDoc}
    *
    */
	@Override
	protected final void runService() {
        Engine.startup.printBasicServerAndJournalInfo();
		Engine.startup.printUserDirectoryInfo();
		// When start returns false, the failure is reported and shutdown waits for a keypress.
		if (!serve.start(getWebServerInitializationParameters())) {
			Debug.err.println("The server could not be started.");
			Engine.shutdown.exitTractionAfterKeypress();
		}
	}

    /**
    *
    * {@inheritDoc}
    *
    */
	@Override
	protected final void afterRunningService() {
		Engine.admin.getJournalManager().getLockManager().unlockInstance(TestResultHandler.NO_OP_HANDLER);
		Engine.shutdown.onAfterStopNormalService();
	}

	public final boolean supportsBackgroundIngestion() {
		// Only the NORMAL server type supports background ingestion.
		if (getType() == TractionServerType.NORMAL)
			return true;
		return false;
	}

	protected abstract WebServer.InitializationParameters getWebServerInitializationParameters();

	/**
	 * The default limit pairs with getMaxRecursiveRequestTimeUnit, giving 365 days.
	 */
	protected int getMaxRecursiveRequestTime() {
		return 365;
	}

	protected TimeUnit getMaxRecursiveRequestTimeUnit() {
		return TimeUnit.DAYS;
	}
}
