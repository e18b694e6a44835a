/*
 * Journal manager counterpart of the placeholder journal, held as one eagerly created instance. It
 * reports the journal as initialized but not writable, and supports no project rename, project
 * delete or record import. Events, rebuild and import statistics, imports and the queue manager
 * throw UnsupportedOperationException. Lifecycle and listener hooks do nothing, and locking goes
 * through a no-op lock manager.
 */
package tsi.admin;

import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalManager;
import core.traction.journal.admin.LockManager;
import core.traction.journal.admin.RebuildIndicesProgress;
import core.traction.journal.admin.event.JournalEventManager;
import core.traction.journal.record.log.RecordLog;
import core.traction.journal.record.log.RecordLogStats;
import core.traction.util.bootstrap.TractionServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import tsi.sdk.JournalRequest_;

public final class NoJournalManager implements JournalManager<NoDbManager, NoJournalInfo>
{
	public static final NoJournalManager getInstance()
	{
		return instance;
	}

	/**
	 * Created when the class loads, so getInstance never returns null even though it appears above
	 * this field.
	 */
	private static final NoJournalManager instance = new NoJournalManager();

	private NoJournalManager()
	{
	}

	@Override
	public final JournalEventManager<NoDbManager, NoJournalInfo> events()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final void initialize( TractionServer server, GetProperty bootstrapProps )
	{
	}

	@Override
	public final boolean currentJournalIsWritable()
	{
		return false;
	}

	@Override
	public final boolean currentJournalInitialized()
	{
		// Reports true although initialize does nothing, so the placeholder counts as ready.
		return true;
	}

	@Override
	public final RebuildIndicesProgress getRebuildIndicesProgress()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final RecordLogStats getRebuildRecordsStats()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final RecordLogStats getRebuildProgressStats()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final void importRecords( PrintWriter out, JournalRequest_ jreq, String jarFilePath, boolean stopOnFatalError )
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void importRecords( PrintWriter out, JournalRequest_ jreq, RecordLog records, boolean stopOnFatalError )
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final RecordLogStats getImportRecordsStats()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final RecordLogStats getImportProgressStats()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final LockManager getLockManager()
	{
		// Builds a new no-op lock manager on each call; its output target is supplied lazily as
		// Debug.err.
		return LockManager.noOpLockManager( () -> Debug.err );
	}

	@Override
	public final boolean supportsProjectRename()
	{
		return false;
	}

	@Override
	public final boolean supportsProjectDelete()
	{
		return false;
	}

	@Override
	public final boolean supportsRecordImport()
	{
		return false;
	}

	@Override
	public final PersistentQueueManager getQueueManager()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final void notifyWebServiceReady()
	{}

	@Override
	public final void initStandardJournalChangeListener( Set<String> propertyNames )
	{}

	/**
	 * Empty bodies: there are no journal properties to migrate and no full-text settings to
	 * update.
	 */
	@Override
	public final void migratePropertyNames() throws IOException
	{}

	@Override
	public final void updateFtBuildInterval()
	{}

	@Override
	public final void updateFtParseLocale()
	{}
}
