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

/**
 * Initializer for command-line programs other than the full server. runImpl only configures the
 * environment; callers invoke dbListInit separately.
 */
public final class AuxiliaryProcessEnvironmentInitializer extends AbstractProcessEnvironmentInitializer {


    /**
     * Creates an initializer based on the local server data.
     *
     * @param setCurrentJournal <code>true</code> if the current journal should be
     * set.
     * @throws IOException If we are unable to create a
     * <code>LocalServerData</code> due to an I/O error.
     */
    public static final AuxiliaryProcessEnvironmentInitializer createInstance(final boolean setCurrentJournal) throws IOException {
        return createInstance( setCurrentJournal, LocalServerDataService.getInstance().getServerData() );
    }

    public static final AuxiliaryProcessEnvironmentInitializer createInstance(final boolean setCurrentJournal, LocalServerData useServerData) {
        return new AuxiliaryProcessEnvironmentInitializer(setCurrentJournal, useServerData);
    }

    private final boolean setCurrentJournal;

    private final boolean appearsToBeTeampageServerDirectory;

    /**
     * @see #createInstance(boolean)
     */
    private AuxiliaryProcessEnvironmentInitializer(final boolean setCurrentJournal, final LocalServerData serverData) {
        super(serverData);
        // The check is made once, at construction. Moving the directory later does not change the
        // result.
        appearsToBeTeampageServerDirectory = serverData.tractionDotPropertiesExists();

        this.setCurrentJournal = setCurrentJournal;
    }

    @Override
    protected final void runImpl() {
        /* We are running a program other than the full traction server.
         */
        Engine.env.setRunningAuxiliaryProgram(true);

        if (!appearsToBeTeampageServerDirectory) {
            // This flag is only ever raised here, never cleared. Debug options below read it.
            Engine.env.setRunningOutsideTeamPageServerDirectory(true);
        }

        Debug.initForOtherProcess();

        basicSharedInit();

        ConfigurationManager.initServerConfiguration();

        // This runs after the server configuration is loaded, so the options can depend on it.
        Debug.initOptionsForOtherProcess(Engine.env.isRunningOutsideTeamPageServerDirectory());
    }

    protected final void dbListInit() {
        // With the current journal set, this uses the no-journal info. Otherwise it prepares and
        // migrates the journal configuration directory before the DbList is first built.
        if (setCurrentJournal) {
            NoJournalInfo.use();
        } else {
            DbList.ensureJournalConfigurationDirectoryExists();
            DbListMigration.migrateIfNecessary();
        }

        /* Initialize the DbList */
        ServerAdmin.getDbList();
    }

}
