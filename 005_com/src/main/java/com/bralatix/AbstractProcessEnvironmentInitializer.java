package com.bralatix;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.data.ServerData;

import java.io.File;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationUtils;
import tsi.sdk.record.processor.NoJournalProcessorFactory;
import tsi.util.ThreadLocalData_;

public abstract class AbstractProcessEnvironmentInitializer implements Runnable {

	/**
	 * The path to the TeamPage system.properties file relative to the working directory.
	 */
	private static final String SYSTEM_PROPERTIES_FILE_PATH =
			"config" +
			File.separator + "misc" +
			File.separator + "system.properties"
	;

	/**
	 * Loads and initializes properties set in the <code>system.properties</code>
	 * config file.
	 */
	protected static final void initSystemProperties() {
		// Auxiliary programs skip this, so they never push system.properties entries into JVM-wide
		// system properties.
		if (Engine.env.isRunningAuxiliaryProgram()) {
			return;
		}
		final Configuration systemProps = ConfigurationUtils.loadCumulativeConfiguration(SYSTEM_PROPERTIES_FILE_PATH, null);
		for (final String propName : systemProps.getPropertyNames()) {
			// The "name" entry is skipped and never becomes a system property.
			if ("name".equals(propName)) {
				continue;
			}
			System.setProperty(propName, systemProps.getProperty(propName));
		}
	}

	protected final ServerData serverData;

	private boolean hasRun = false;

	protected AbstractProcessEnvironmentInitializer(final ServerData serverData) {
		this.serverData = serverData;
	}

	@Override
	public final synchronized void run() {
		// An instance initializes the process only once; a second run throws instead of repeating
		// global setup.
		if (hasRun) {
			throw new IllegalStateException();
		}
		hasRun = true;
		init();
	}

	protected abstract void init();

	/**
	 * Perform basic configuration that is used by both the service and the
	 * maintenance program.
	 */
	protected final void basicSharedInit() {
		Engine.config.setErrorStream(Debug.err);
		// Set before initSystemProperties, which checks Engine.env, and before the server data is
		// handed to ServerAdmin.
		Engine.processors = new NoJournalProcessorFactory(null);

		initSystemProperties();
		ThreadLocalData_.initLocalDataType();
		ServerAdmin.setServerData(serverData);
	}

}
