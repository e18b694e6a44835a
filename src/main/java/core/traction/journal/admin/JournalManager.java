/*
 * Declares the journal-level admin operations: setup against the current server and journal
 * properties, state queries, rebuild and import progress statistics, record import, lock and queue
 * managers, feature flags, change listeners, property-name migration and full-text settings.
 * getFulltextLocale is the only method with a body; it reads the locale from the global
 * ServerConfiguration.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.admin.event.JournalEventManager;
import core.traction.journal.record.log.RecordLog;
import core.traction.journal.record.log.RecordLogStats;
import core.traction.util.bootstrap.TractionServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Set;

import tsi.sdk.JournalRequest_;

public interface JournalManager<D, J extends JournalInfo<J>> {

    JournalEventManager<D, J> events();

    void initialize(final TractionServer currentServer, GetProperty journalData) throws CannotInitializeException;

    boolean currentJournalIsWritable();

    boolean currentJournalInitialized();

    RecordLogStats getRebuildRecordsStats();

    RecordLogStats getRebuildProgressStats();

    RebuildIndicesProgress getRebuildIndicesProgress();

    /**
     * This overload imports by old journal UUID and may throw IOException; the overload below
     * takes a RecordLog and declares no checked exception.
     */
    public void importRecords(PrintWriter writer, JournalRequest_ request, String oldJournalUuid,
            boolean forceUpgrade)
                    throws IOException;

    public void importRecords(PrintWriter writer, JournalRequest_ request, RecordLog recordLog,
            boolean forceUpgrade);

    RecordLogStats getImportRecordsStats();

    RecordLogStats getImportProgressStats();

    LockManager getLockManager();

    /** whether this product supports project rename */
    boolean supportsProjectRename();

    /** whether this product supports project delete */
    boolean supportsProjectDelete();

    boolean supportsRecordImport();

    /** Get the queue manager util class. **/
    PersistentQueueManager getQueueManager();

    /** Notifies that the web service is ready */
    void notifyWebServiceReady();

    void initStandardJournalChangeListener(Set<String> propertiesOfInterest);

    /**
     * AbstractJournalManager implements this by removing properties whose value is the string
     * "null" and renaming the '.'-delimited custom label action set properties to '_', all in one
     * settings change.
     */
    void migratePropertyNames() throws IOException;

    /**
     * Get the locale that the fulltext parsing should happen in, based on the current
     * global settings.
     */
    default Locale getFulltextLocale() {
        // Reads the server settings on every call; nothing is cached here.
        return ServerConfiguration.getInstance().getServer().getSettings().getFullTextParseLocale();
    }

    void updateFtBuildInterval();

    void updateFtParseLocale();

}
