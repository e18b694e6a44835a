/*
 * Prepares global engine state for a standalone helper process rather than the service. A factory
 * builds the initializer from local server data. The base run() calls init(), which flags
 * auxiliary mode, sets up debug logging and then does the shared and server-configuration setup.
 * dbListInit() is a separate step that init() does not call: it either selects no-journal info or
 * ensures and migrates the journal configuration, then loads the database list.
 */
package com.bralatix;

import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.data.LocalServerData;
import core.traction.journal.atom.data.LocalServerDataService;
import core.traction.util.bootstrap.DbListMigration;

import java.io.IOException;

import tsi.admin.DbList;
import tsi.admin.NoJournalInfo;
import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;

public final class AuxiliaryProcessEnvironmentInitializer extends AbstractProcessEnvironmentInitializer {

	public static final AuxiliaryProcessEnvironmentInitializer createInstance(final boolean setCurrentJournal) throws IOException {
		return createInstance(setCurrentJournal, LocalServerDataService.getInstance().getServerData());
	}

	public static final AuxiliaryProcessEnvironmentInitializer createInstance(final boolean setCurrentJournal, final LocalServerData useServerData) {
		return new AuxiliaryProcessEnvironmentInitializer(setCurrentJournal, useServerData);
	}

	private final boolean setCurrentJournal;
	private final boolean appearsToBeTeampageServerDirectory;

	private AuxiliaryProcessEnvironmentInitializer(final boolean setCurrentJournal, final LocalServerData serverData) {
		super(serverData);
		// Fixed at construction from whether the server data finds its properties file; init()
		// uses it to mark the process as running outside a server directory.
		this.appearsToBeTeampageServerDirectory = serverData.tractionDotPropertiesExists();
		this.setCurrentJournal = setCurrentJournal;
	}

	@Override
	protected final void init() {
		// Must be set before basicSharedInit(), because initSystemProperties() checks this flag
		// and then skips loading the system properties file.
		Engine.env.setRunningAuxiliaryProgram(true);
		if (!appearsToBeTeampageServerDirectory) {
			Engine.env.setRunningOutsideTeamPageServerDirectory(true);
		}

		Debug.initForOtherProcess();
		basicSharedInit();
		ConfigurationManager.initServerConfiguration();
		// The debug options depend on the outside-directory flag, which was decided at the start
		// of init().
		Debug.initOptionsForOtherProcess(Engine.env.isRunningOutsideTeamPageServerDirectory());
	}

	/**
	 * DbList initialization specifically for this program.
	 */
	protected final void dbListInit() {
		// True means no journal is selected. False means the journal configuration directory is
		// created and migrated, in the same way the service does it.
		if (setCurrentJournal) {
			NoJournalInfo.use();
		} else {
			DbList.ensureJournalConfigurationDirectoryExists();
			DbListMigration.migrateIfNecessary();
		}
		ServerAdmin.getDbList();
	}

}
