/*
 * Runs the startup steps shared by every process environment and leaves each subclass to order its
 * own steps in runImpl around basicSharedInit. The server data passed in by a subclass is handed
 * to server administration, and system properties from the configuration file are copied into the
 * JVM.
 */
package com.bralatix;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.OneTimeRunnable;

import core.traction.Engine;
import core.traction.journal.atom.data.ServerData;

import java.io.File;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationUtils;
import tsi.sdk.record.processor.NoJournalProcessorFactory;
import tsi.util.ThreadLocalData_;

public abstract class AbstractProcessEnvironmentInitializer extends OneTimeRunnable {


    /**
     * Relative path, so it is resolved against the current directory, and loaded cumulatively
     * through ConfigurationUtils.
     */
    private static final String SYSTEM_PROPERTIES_FILE_PATH = "config" + File.separator + "misc" + File.separator + "system.properties";


    protected final ServerData serverData;

    protected static final void initSystemProperties() {
        /* When we are running as a "normal" TeamPage server process, we *do* want to initialize the
         * system properties.  When running as an auxiliary command-line program, we *do not* want
         * to initialize the system properties.
         */
        if (Engine.env.isRunningAuxiliaryProgram()) {
            return;
        }

        Configuration systemProps = ConfigurationUtils.loadCumulativeConfiguration(SYSTEM_PROPERTIES_FILE_PATH);
        for (String propName: systemProps.getPropertyNames()) {
            // The name entry is skipped, so it never becomes a JVM system property.
            if ("name".equals(propName)) {
                continue;
            }

            System.setProperty( propName, systemProps.getProperty(propName) );
        }
    }

    protected AbstractProcessEnvironmentInitializer(ServerData serverData) {
        this.serverData = serverData;
    }

    protected abstract void runImpl();

    protected final void basicSharedInit() {
        Engine.config.setErrorStream( Debug.err );

        Engine.processors = new NoJournalProcessorFactory(null);

        // This reads the auxiliary-program flag on Engine.env, so a subclass must set that flag
        // before calling basicSharedInit.
        initSystemProperties();
        ThreadLocalData_.initLocalDataType();

        ServerAdmin.setServerData(serverData);
    }

}
