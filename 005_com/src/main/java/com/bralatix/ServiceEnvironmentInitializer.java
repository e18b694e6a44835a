/*
 * Sets up global state for the main service process. The base run() calls init(), which starts
 * service debug logging and then runs the shared setup, the service setup and the database list
 * setup in that order. The service setup registers a listener on ServerAdmin.events before
 * initializing server configuration. On each plugins-set event that listener reloads system
 * properties, log aliases and the HTTP access-log configuration.
 */
package com.bralatix;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LoggingAdapterUtil;

import core.traction.Engine;
import core.traction.journal.atom.data.LocalServerDataService;
import core.traction.journal.atom.data.ServerData;
import core.traction.util.bootstrap.ArgumentInterpreter;
import core.traction.util.bootstrap.DbListMigration;

import java.io.IOException;

import tsi.admin.CLicenseInfo;
import tsi.admin.DbList;
import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.config.ConfigurationUtils;
import tsi.http.w3cLogger;

/**
 * Implements all the code to set up the global environment for the service.
 */
public final class ServiceEnvironmentInitializer extends AbstractProcessEnvironmentInitializer {

	public static final ServiceEnvironmentInitializer createInstance(final ArgumentInterpreter args) throws IOException {
		return createInstance(args, LocalServerDataService.getInstance().getServerData());
	}

	public static final ServiceEnvironmentInitializer createInstance(final ArgumentInterpreter args, final ServerData useServerData) {
		return new ServiceEnvironmentInitializer(useServerData, args);
	}

	private static final Object PLUGINS_SET_EVENT_LISTENER = new Object() {
		@Subscribe
		public final void handlePluginsSetEvent(final ConfigurationUtils.PluginsSetEvent event) {
			AbstractProcessEnvironmentInitializer.initSystemProperties();
			LoggingAdapterUtil.setLogAliases(ServerConfiguration.getInstance().getServer().getLogAliases());
			w3cLogger.initConfiguration();
		}
	};

	private final ArgumentInterpreter args;

	private ServiceEnvironmentInitializer(final ServerData serverData, final ArgumentInterpreter args) {
		super(serverData);
		this.args = args;
	}

	@Override
	protected final void init() {
		Debug.initForService();
		basicSharedInit();
		serviceInit();
		normalDbListInit();
	}

	private final void serviceInit() {
		ServerAdmin.events.register(PLUGINS_SET_EVENT_LISTENER);
		ConfigurationManager.initServerConfiguration();
		Engine.startup.setArguments(args);
		Debug.initOptionsForService();
		// A community license is created only when the command line has not turned off automatic
		// license creation.
		if (! args.noAutomaticLicenseCreation) {
			CLicenseInfo.createCommunityLicenseIfNecessary();
		}
	}

	/**
	 * DbList initialization for the normal service.
	 */
	private final void normalDbListInit() {
		// The journal configuration directory is ensured before migration runs and before the
		// database list is loaded.
		DbList.ensureJournalConfigurationDirectoryExists();
		DbListMigration.migrateIfNecessary();
		ServerAdmin.getDbList();
	}
}
