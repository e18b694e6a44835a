/*
 * Supplies a journal configuration for running without a journal: it always exists, has no
 * initializer, reports format version 1.0 and hands out the shared NoJournalInfo. The single
 * instance is built lazily from nojournal.properties on the first getInstance call.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;

import core.traction.Engine;
import core.traction.journal.JournalInitializer;
import core.traction.journal.admin.JournalInfo;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

import tsi.admin.NoJournalInfo;

public final class NoJournalConfig extends JournalConfig<NoJournalInfo> {

    public static final String NO_JOURNAL_CONFIGURATION_NAME = "nojournal";
    public static final String NO_JOURNAL_CONFIGURATION_FILE_PATH = "config" + File.separator + "misc"
        + File.separator
        + NO_JOURNAL_CONFIGURATION_NAME + ".properties";

    private static volatile NoJournalConfig instance;

    /**
     * The null check is unsynchronized, so concurrent first calls may each load the properties;
     * every assignment is a fully configured instance.
     */
    public static final NoJournalConfig getInstance() {
        if (instance == null) {
            fillInInstance();
        }
        return instance;
    }

    private static final void fillInInstance() {
        Properties noJournalProps = Engine.config.loadSpecificProperties(new File(NO_JOURNAL_CONFIGURATION_FILE_PATH));
        // The instance is published only after its configuration is set.
        NoJournalConfig config = new NoJournalConfig();
        config.setConfiguration(new Configuration_(NO_JOURNAL_CONFIGURATION_NAME, noJournalProps));
        instance = config;
    }

    private NoJournalConfig() {
    }

    @Override
    public final boolean validateConfiguration(Configuration c, PrintWriter out) {
        return false;
    }

    @Override
    public final boolean exists() {
        return true;
    }

    @Override
    public final JournalInitializer<NoJournalInfo> getJournalInitializer() {
        // Returns null, so callers must not expect a JournalInitializer for this type.
        return null;
    }

    @Override
    public final String getNewJournalFormatVersionIdentifier() {
        return "1.0";
    }

    @Override
    protected final NoJournalInfo createJournalInfo(JournalInfo.Mode mode) {
        // The mode is ignored; every call yields the same NoJournalInfo.
        return NoJournalInfo.getInstance();
    }

    @Override
    public final String getTypeAlias() {
        return "none";
    }

}
