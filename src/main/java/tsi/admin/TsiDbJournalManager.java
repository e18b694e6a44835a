/*
 * Adapts the tsiDb storage engine to the journal-administration framework. Each instance pairs a
 * lock manager and a TsiDbManager built from the same journal info, and most queries and updates
 * forward to static state on tsiDb. Startup runs through initialize, which passes the bootstrap
 * properties to TsiDbManager, and then notifyWebServiceReady, which finishes the init path chosen
 * by server type and migrates document trackers. Record import, project rename and project delete
 * are reported as unsupported, and the import and rebuild statistics getters return null.
 */
package tsi.admin;

import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.SearchEngine;

import core.traction.Engine;
import core.traction.journal.admin.AbstractJournalManager;
import core.traction.journal.admin.RebuildIndicesProgress;
import core.traction.journal.admin.event.AbstractJournalEventManager;
import core.traction.journal.record.log.RecordLog;
import core.traction.journal.record.log.RecordLogStats;
import core.traction.util.bootstrap.TractionServer;

import java.io.PrintWriter;
import java.util.Locale;

import tsi.atom.data.TsiDbJournalDataService;
import tsi.config.ConfigurationManager;
import tsi.file.FilePersistentQueueManager;
import tsi.sdk.JournalRequest_;
import tsi.tsiDb;

public final class TsiDbJournalManager extends AbstractJournalManager<TsiDbJournalInfo, NoDbManager, TsiDbJournalDataService, AdminRecord> {

    private final TsiDbLockManager lockManager;
    private final TsiDbManager manager;

    /**
     * The factory is the only way to build an instance, since the constructor is private.
     */
    public static final TsiDbJournalManager createInstance(TsiDbJournalInfo journalInfo) {
        return new TsiDbJournalManager(journalInfo);
    }

    private TsiDbJournalManager(TsiDbJournalInfo journalInfo) {
        // Each journal manager gets its own event manager, while the data service and its manager
        // come from static accessors.
        super(journalInfo, new AbstractJournalEventManager<>(), TsiDbJournalDataService.getInstance(), TsiDbJournalInfo.DATA_SERVICE_MANAGER);
        this.lockManager = TsiDbLockManager.createInstance(journalInfo);
        this.manager = new TsiDbManager(journalInfo);
    }

    @Override
    public final void initialize(TractionServer service, GetProperty bootstrapProps) {
        // Must run before notifyWebServiceReady: it applies the bootstrap settings to tsiDb and
        // opens the journal, and notifyWebServiceReady completes that opening.
        manager.initializeJournal(service, bootstrapProps);
    }

    @Override
    public final boolean currentJournalIsWritable() {
        // Answers from global tsiDb state, not from this instance's journal info.
        return tsiDb.canWriteJournal();
    }

    @Override
    public final boolean currentJournalInitialized() {
        return tsiDb.isInitialized();
    }

    // Indices rebuilding
    @Override
    public final RebuildIndicesProgress getRebuildIndicesProgress() {
        // Exposes the progress object that tsiDb keeps as a field; rebuild statistics are not
        // tracked here, so both stats getters below return null.
        return tsiDb.rebuildProgress;
    }

    @Override
    public final RecordLogStats getRebuildRecordsStats() {
        return null;
    }

    @Override
    public final RecordLogStats getRebuildProgressStats() {
        return null;
    }

    // Records import
    @Override
    public final void importRecords(PrintWriter out, JournalRequest_ jreq, String jarFilePath, boolean stopOnFatalError) {
        // Both overloads fail instead of importing, which matches supportsRecordImport returning
        // false.
        throw new UnsupportedOperationException("Importing records from XML is not a supported operation for this type of journal.");
    }

    @Override
    public final void importRecords(PrintWriter out, JournalRequest_ jreq, RecordLog records, boolean stopOnFatalError) {
        throw new UnsupportedOperationException("Importing records from XML is not a supported operation for this type of journal.");
    }

    @Override
    public final RecordLogStats getImportRecordsStats() {
        return null;
    }

    @Override
    public final RecordLogStats getImportProgressStats() {
        return null;
    }

    // Misc
    @Override
    public final TsiDbLockManager getLockManager() {
        return lockManager;
    }

    @Override
    public final boolean supportsProjectRename() {
        return false;
    }

    @Override
    public final boolean supportsProjectDelete() {
        return false;
    }

    @Override
    public final boolean supportsRecordImport() {
        return false;
    }

    @Override
    public final PersistentQueueManager getQueueManager() {
        // Queue storage comes from the file-based manager's default instance, not from anything
        // per journal.
        return FilePersistentQueueManager.getDefaultInstance();
    }

    @Override
    public final void notifyWebServiceReady() {
        // Finishing init comes first. On a rebuild server it completes the rebuild, and on import
        // or other server types it throws, so tracker migration is never reached there.
        manager.onWebServiceReady();
        if (Engine.traction.getType().isNormal()) { // Only do this on the normal type of server, not on import or rebuild types
            for (SearchEngine engine : ConfigurationManager.getSearchFactory().getAllSearchEngines()) {
                // Only search engines that are both configured and set to track changes have their
                // document tracker migrated into this journal's info.
                if (engine.checkConfiguredQ() && engine.getSearchConfig().shouldTrackChanges()) {
                    journalInfo.migrateDocumentTracker(engine);
                }
            }
        }
    }

    @Override
    public final Locale getFulltextLocale() {
        // The fulltext locale and both update calls act on tsiDb's global settings.
        return tsiDb.getFulltextLocale();
    }

    @Override
    public final void updateFtBuildInterval() {
        tsiDb.updateFtBuildInterval();
    }

    @Override
    public final void updateFtParseLocale() {
        tsiDb.updateFtParseLocale();
    }
}
