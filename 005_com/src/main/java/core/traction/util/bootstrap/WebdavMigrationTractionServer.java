/*
 * Server that runs in WebDAV migration mode, using the WEBDAV_MIGRATION servlet set. Once the web
 * server connectors are bound, it starts the file migration, which restarts the server in a
 * separate thread, and then starts the exit monitor.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.CannotInitializeException;

import core.traction.server.WebServer;

import tsi.file.webdav.slide.MigrateFilesToWebdav;

public final class WebdavMigrationTractionServer extends AbstractSpecialTractionServer {

	public WebdavMigrationTractionServer() {
		super();
	}

	@Override
	public final TractionServerType getType() {
		return TractionServerType.MIGRATE_TO_SLIDE;
	}

	@Override
	protected final WebServer.InitializationParameters getWebServerInitializationParameters() {
		return new WebdavMigrationWebServerInitializationParameters();
	}

	/**
	 * A non-static inner class, so its callbacks can call the outer server's startExitMonitor.
	 */
	private final class WebdavMigrationWebServerInitializationParameters implements WebServer.InitializationParameters {

		private WebdavMigrationWebServerInitializationParameters() {
			super();
		}

		@Override
		public final WebServer.ServletsMode getServletsMode() {
			return WebServer.ServletsMode.WEBDAV_MIGRATION;
		}

		@Override
		public final void onBeforeBindWebServerConnectors() throws CannotInitializeException {
		}

		@Override
		public final void onAfterBindWebServerConnectors() throws CannotInitializeException {
			// The migration and restart run on a separate thread, so startExitMonitor is reached
			// without waiting for them.
			MigrateFilesToWebdav.doMigrationAndRestartInSeparateThread();
			startExitMonitor();
		}

	}

}
