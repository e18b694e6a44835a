/*
 * Supplies the journal configuration used when no journal is kept: a single shared instance, built
 * lazily from the properties in config/misc/nojournal.properties under the name "nojournal". Its
 * overrides report that the configuration exists and offer no initializer. They also give a fixed
 * format version and the alias "none", and return the one shared NoJournalInfo for every mode.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;

import core.traction.Engine;
import core.traction.journal.JournalInitializer;
import core.traction.journal.admin.JournalInfo;

import java.io.File;
import java.util.Properties;

import tsi.admin.NoJournalInfo;

/**
 * Journal configuration used when journaling is disabled.
 */
public final class NoJournalConfig extends JournalConfig<NoJournalInfo> {

    public static final String NO_JOURNAL_CONFIGURATION_NAME = "nojournal";

    public static final String NO_JOURNAL_CONFIGURATION_FILE_PATH = "config" + File.separator + "misc" + File.separator
                                                                    + "nojournal.properties";

    private static volatile NoJournalConfig instance = null;

    /**
     * The first call that finds no instance builds it through fillInInstance, and later calls
     * return the stored instance.
     */
    public static final NoJournalConfig getInstance() {
        if (instance == null) {
            fillInInstance();
        }
        return instance;
    }

    private static final void fillInInstance() {
        // The path is relative, so how it is resolved is left to loadSpecificProperties.
        Properties noJournalProps = Engine.config.loadSpecificProperties(new File(NO_JOURNAL_CONFIGURATION_FILE_PATH));
        instance = new NoJournalConfig(new Configuration_(NO_JOURNAL_CONFIGURATION_NAME, noJournalProps));
    }

    private NoJournalConfig(Configuration config) {
        super(config);
    }

    /*
     * JournalConfig "API"
     */

    @Override
    public final boolean exists() {
        return true;
    }

    /**
     * <p>
     * Returns null; there is nothing to initialize.
     */
    @Override
    public final JournalInitializer<NoJournalInfo> getJournalInitializer() {
        return null;
    }

    @Override
    public final String getNewJournalFormatVersionIdentifier() {
        return "1.0";
    }

    @Override
    protected final NoJournalInfo createJournalInfo(JournalInfo.Mode mode) {
        // The mode is ignored, and every mode yields the same shared object.
        return NoJournalInfo.getInstance();
    }

    @Override
    public final String getTypeAlias() {
        return "none";
    }

}
