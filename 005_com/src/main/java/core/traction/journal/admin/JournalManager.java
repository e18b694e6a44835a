/*
 * Declares the journal-level administration contract: an event manager, initialization against a
 * server and its properties, rebuild and import statistics, lock and queue access, and capability
 * flags. Its one default method reads the full-text parse locale from the global server
 * configuration rather than from any state of the implementation.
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

import tsi.sdk.JournalRequest_;

public interface JournalManager<D, J extends JournalInfo<J>> {

	JournalEventManager<D, J> events();

	void initialize(TractionServer server, GetProperty properties) throws CannotInitializeException;

	boolean currentJournalIsWritable();

	boolean currentJournalInitialized();

	RecordLogStats getRebuildRecordsStats();

	RecordLogStats getRebuildProgressStats();

	RebuildIndicesProgress getRebuildIndicesProgress();

	/**
	 * Declares UnsupportedOperationException in its signature, unlike the overload below that
	 * takes a RecordLog instead of a file path name.
	 */
	void importRecords(PrintWriter out, JournalRequest_ journalRequest, String importFilePathName, boolean quiet) throws UnsupportedOperationException;

	void importRecords(PrintWriter out, JournalRequest_ request, RecordLog history, boolean verbose);

	RecordLogStats getImportRecordsStats();

	RecordLogStats getImportProgressStats();

	LockManager getLockManager();

	boolean supportsProjectRename();

	boolean supportsProjectDelete();

	boolean supportsRecordImport();

	PersistentQueueManager getQueueManager();

	void notifyWebServiceReady();

	void initStandardJournalChangeListener(String[] serverProperties);

	void migratePropertyNames() throws IOException;

	/**
	 * Goes through the ServerConfiguration singleton on every call and caches nothing here, so it
	 * always returns whatever the current server settings hold.
	 */
	default Locale getFulltextLocale() {
		return ServerConfiguration.getInstance().getServer().getSettings().getFullTextParseLocale();
	}

	void updateFtBuildInterval();

	void updateFtParseLocale();
}
