/*
 * Adapts the generic journal manager to this journal type. It is built from a TsiDbJournalInfo,
 * which supplies its data-service hooks, and it owns a lock manager and a TsiDbManager for the
 * same journal. Writability, initialization state and rebuild progress are read from tsiDb's
 * static state. Initialization and web-service readiness are forwarded to the TsiDbManager.
 * Project rename, project delete and record import are reported as unsupported, and the import
 * calls throw.
 */
package tsi.admin;

import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.props.GetProperty;

import core.traction.Engine;
import core.traction.journal.admin.AbstractJournalManager;
import core.traction.journal.admin.RebuildIndicesProgress;
import core.traction.journal.admin.event.AbstractJournalEventManager;
import core.traction.journal.record.log.RecordLog;
import core.traction.journal.record.log.RecordLogStats;
import core.traction.util.bootstrap.TractionServer;
import core.traction.util.bootstrap.TractionServerType;

import java.io.PrintWriter;

import tsi.atom.data.TsiDbJournalDataService;
import tsi.file.FilePersistentQueueManager;
import tsi.sdk.JournalRequest_;
import tsi.tsiDb;

public final class TsiDbJournalManager
extends AbstractJournalManager<TsiDbJournalInfo, NoDbManager, TsiDbJournalDataService, AdminRecord> {

	private final TsiDbLockManager lockManager;
	
	private final TsiDbManager manager;

	//===================================================================

	public static final TsiDbJournalManager createInstance(TsiDbJournalInfo journalInfo) {
		// The constructor is private, so this factory method is the only way to build a manager.
		return new TsiDbJournalManager(journalInfo);
	}

	//===================================================================

	private TsiDbJournalManager(TsiDbJournalInfo journalInfo) {
		// Each manager gets its own event manager, but shares the singleton data service and the
		// journal's dataServiceManager hooks.
		super(
				journalInfo,
				new AbstractJournalEventManager<>(),
				TsiDbJournalDataService.getInstance(),
				journalInfo.dataServiceManager);
		this.lockManager = TsiDbLockManager.createInstance(journalInfo);
		this.manager = new TsiDbManager(journalInfo);
	}

	@Override
	public final void initialize(TractionServer service, GetProperty bootstrapProps) {
		// Journal initialization is delegated entirely to the TsiDbManager built for the same
		// journal.
		this.manager.initializeJournal(service, bootstrapProps);
	}

	//===================================================================

	@Override
	public final boolean currentJournalIsWritable() {
		return tsiDb.canWriteJournal();
	}

	@Override
	public final boolean currentJournalInitialized() {
		return tsiDb.isInitted();
	}

	@Override
	public final RebuildIndicesProgress getRebuildIndicesProgress() {
		return tsiDb.rebuildProgress;
	}

	@Override
	public final RecordLogStats getRebuildRecordsStats() {
		// These stats methods return null rather than empty stats, so callers must handle null.
		return null;
	}
	
	@Override
	public final RecordLogStats getRebuildProgressStats() {
		return null;
	}
	
	@Override
	public final void importRecords(PrintWriter out, JournalRequest_ jreq, String jarFilePath, boolean stopOnFatalError) {
		// Both import overloads throw, which matches supportsRecordImport returning false.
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

	@Override
	public final TsiDbLockManager getLockManager() {
		return this.lockManager;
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
		// Returns the shared default queue instance, not one created per journal.
		return FilePersistentQueueManager.getDefaultInstance();
	}

	@Override
	public final void notifyWebServiceReady() {
		// The TsiDbManager is always notified; the private draft manager is prepared only on
		// NORMAL servers.
		manager.onWebServiceReady();
		if (Engine.traction.getType() == TractionServerType.NORMAL) {
			TsiDbAdminFactory.ensurePrivateDraftManagerReady();
		}
	}
}
