/*
 * Startup sequence for the main server process. runImpl sets up service-mode debugging, runs the
 * shared base setup, then serviceInit, journal-list setup and fixEnvironment, in that order.
 * serviceInit registers a static listener before the server configuration is loaded, so that a
 * later plugins-set event re-applies system properties, reloads log aliases from server
 * configuration and reconfigures the w3c logger. The command-line arguments are stored on
 * Engine.startup and read back from there by fixEnvironment.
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
import tsi.config.PluginsSetEvent;
import tsi.http.w3cLogger;

public final class ServiceEnvironmentInitializer extends AbstractProcessEnvironmentInitializer {


    public static final ServiceEnvironmentInitializer createInstance(ArgumentInterpreter args) throws IOException {
        return createInstance( args, LocalServerDataService.getInstance().getServerData() );
    }

    public static final ServiceEnvironmentInitializer createInstance(ArgumentInterpreter args, ServerData useServerData) {
        return new ServiceEnvironmentInitializer(useServerData, args);
    }

    /**
     * Static, so every instance shares it and each serviceInit call registers this same object.
     */
    private static final Object PLUGINS_SET_EVENT_LISTENER = new Object() {
        @Subscribe public final void handlePluginsSetEvent(PluginsSetEvent event) {

            /* Re-apply the system properties once the plugins are set.
             */
            initSystemProperties();

            // Runs after initSystemProperties, so aliases come from the configuration as it stands
            // once plugins are set.
            LoggingAdapterUtil.setLogAliases( ServerConfiguration.getInstance().getServer().getLogAliases());

            w3cLogger.initConfiguration();
        }
    };

    private final ArgumentInterpreter args;

    /**
     * @see #createInstance(ArgumentInterpreter)
     */
    private ServiceEnvironmentInitializer( ServerData serverData, ArgumentInterpreter args) {
        super(serverData);

        this.args = args;
    }

    @Override
    protected final void runImpl() {
        Debug.initForService();

        basicSharedInit();

        this.serviceInit();
        // Must follow serviceInit, which loads the server configuration and stores the arguments
        // that fixEnvironment reads back.
        this.normalDbListInit();

        this.fixEnvironment();
    }

    private final void serviceInit() {
        // Registered before configuration loading, so any plugins-set event posted from this point
        // on reaches the listener.
        Engine.events.register(PLUGINS_SET_EVENT_LISTENER);

        ConfigurationManager.initServerConfiguration();

        Engine.startup.setArguments(args);

        Debug.initOptionsForService();

        // A community license is created only when the no-automatic-license-creation flag is
        // false.
        if (!args.noAutomaticLicenseCreation) {
            CLicenseInfo.createCommunityLicenseIfNecessary();
        }
    }

    /**
     * The directory is ensured before migration, and the list is loaded only after migration, so
     * getDbList runs on the migrated layout.
     */
    private final void normalDbListInit() {
        DbList.ensureJournalConfigurationDirectoryExists();
        DbListMigration.migrateIfNecessary();

        //Initialize the DbList
        ServerAdmin.getDbList();
    }

    private final void fixEnvironment() {
        Engine.startup.getFileRemover().run();

        Engine.startup.getFileModifier().modifyConfigurationFiles();

        // Read back from Engine.startup rather than from the field; serviceInit stored them there
        // earlier.
        ArgumentInterpreter args = Engine.startup.getArguments();

        Engine.shutdown.setRequireExitKeypress(args.requireExitKeypress);

        // The debug level is applied only when the debug flag is set; otherwise debuglevel is
        // ignored.
        if (args.debug) {
            Debug.setDashDebugModes(args.debuglevel);
        }
    }

}
