/*
 * Supplies the database-specific hooks that AbstractJournalInitializer uses to create a repository
 * from a DbJournalConfig. Each creation record is handled by a DbJournalRecordProcessor, which is
 * wrapped in a single-transaction processor. That processor runs against a RepositoryManager built
 * from the config's JDBC parameters, and rebuilding an existing journal is not supported.
 */
package core.traction.db;

import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.admin.JournalCreationException;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.record.processor.DbJournalRecordProcessor;
import core.traction.db.record.processor.DbSingleTransactionRecordProcessor;
import core.traction.db.sdk.DbJournalJdbcParameters;
import core.traction.journal.AbstractJournalInitializer;
import core.traction.journal.JournalInitializer;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.processor.SingleTransactionRecordProcessor;

import java.util.Collections;

import tsi.config.DbJournalConfig;
import tsi.sdk.Context_;

/**
 * Sets up/creates an entire Traction repository from scratch.
 */
public final class DbJournalInitializer 
extends AbstractJournalInitializer <DbJournalInfo, DbJournalConfig, DbJournalRecordProcessor>  
implements JournalInitializer <DbJournalInfo> 
{
	public static final DbJournalInitializer createInstance (final DbJournalConfig journalConfig) {
		
		return new DbJournalInitializer (journalConfig);
	}
	
	private DbJournalInitializer (final DbJournalConfig journalConfig) { super (journalConfig); }
	
	@Override
	public final DbJournalInfo createJournalForRebuild (final Context_ ctx) throws JournalCreationException {
		
		// Every call throws, so no rebuild path exists for this journal type.
		throw new NotQuiteImplementedException ();
	}
	
	@Override
	protected final DbJournalRecordProcessor getJournalRecordProcessor (
		final Context_ ctx, final JournalCreationRecord journalRecord) {
		
		return new DbJournalRecordProcessor (ctx, journalRecord, journalConfig);
	}
	
	@Override
	protected final SingleTransactionRecordProcessor<JournalCreationRecord, DbJournalInfo> 
	getSingleTransactionWrapper (final DbJournalRecordProcessor proc) {
		
		// The wrapper holds exactly one processor and passes null as its second argument. Each
		// call builds a fresh RepositoryManager.
		return new DbSingleTransactionRecordProcessor<>
					(Collections.singletonList (proc)
					,null
					,getRepositoryTransactionManager());
	}
	
	//Built directly from the JDBC parameters of the journal config.
	private final RepositoryManager getRepositoryTransactionManager() {
		
		// The JDBC parameters are reloaded from the config on every call and turned into a JPA
		// properties map for the manager.
		return RepositoryManager.createInstance (
					DbJournalJdbcParameters.loadInstance (this.journalConfig).asJpaPropertiesMap());
	}
}
