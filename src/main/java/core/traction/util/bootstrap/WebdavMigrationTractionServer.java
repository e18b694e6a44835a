/*
 * Runs the server in WebDAV migration mode. The web server starts with the migration servlets, and
 * once its connectors are bound, MigrateFilesToWebdav starts the migration on a separate thread
 * and the exit monitor is started.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.CannotInitializeException;

import core.traction.server.WebServer;

import tsi.file.webdav.slide.MigrateFilesToWebdav;

/*
 * Special-purpose subclass to launch the webdav migration code instead of doing
 * anything else in the current session.
 * 
 */
public final class WebdavMigrationTractionServer extends
		AbstractSpecialTractionServer {
	
	public WebdavMigrationTractionServer(final RunMode requestedMode) {
		super(requestedMode);
	}
	
	@Override
	public final TractionServerType getType() {
		return TractionServerType.MIGRATE_TO_SLIDE;
	}
	
	@Override
	protected final WebServer.InitializationParameters getWebServerInitializationParameters() {
		return new WebdavMigrationWebServerInitializationParameters();
	}
	
	private final class WebdavMigrationWebServerInitializationParameters
			implements WebServer.InitializationParameters {
		
		@Override
		public final WebServer.ServletsMode getServletsMode() {
			return WebServer.ServletsMode.WEBDAV_MIGRATION;
		}
		
		/**
		 * Nothing needs to happen before binding in this mode.
		 */
		@Override
		public final void onBeforeBindWebServerConnectors()
				throws CannotInitializeException {
		}
		
		@Override
		public final void onAfterBindWebServerConnectors()
				throws CannotInitializeException {
			// The migration starts only after the connectors are bound, the same point at which
			// the rebuild server starts its rebuild thread.
			MigrateFilesToWebdav.doMigrationAndRestartInSeparateThread();
			
			startExitMonitor();
		}
	}
}
