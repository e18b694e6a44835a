/*
 * Applies a journal settings change record through the settings-change flow of its superclass,
 * which calls the hooks defined here. validateTarget rejects a record without journalUuid.
 * getJpaObject loads the journal by that UUID. The admin event manager and the atom target both
 * come from journalInfo. saveTargetUuid does nothing and modifyJpaObject only logs, so these hooks
 * leave the journal object unchanged.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaJournal;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.event.AdminEventManager;
import core.traction.journal.record.JournalSettingsChangeRecord;

public final class DbJournalSettingsChangeRecordProcessor extends DbSettingsChangeRecordProcessor<JournalSettingsChangeRecord, DbJournalInfo, JpaJournal>
{
	public DbJournalSettingsChangeRecordProcessor(JournalSettingsChangeRecord record, DbJournalInfo journalInfo) 
	{
		super(record, journalInfo);
	}
	

	@Override
	protected final void validateTarget() throws SettingsChangeException 
	{
		// getJpaObject uses journalUuid as its lookup key.
		if (record.journalUuid == null)
        {
            throw new SettingsChangeException("JournalSettingsChangeRecord must specify a guid that indicates the journal configuration whose settings are to be changed.");
        }
	}

	
	@Override
	protected final void saveTargetUuid()
	{
		
	}

	
	@Override
	protected final JpaJournal getJpaObject() 
	{
		return rm.getJournal(record.journalUuid);
	}

	
	@Override
	protected final void modifyJpaObject() 
	{
		Debug.records.println("[DbJournalSettingsChangeRecordProcessor] Saving journal properties in DbJournalSettingsChangeRecordProcessor for ", candidateJpaObj.getObjectId());
	}
	
	
	@Override
	protected final AdminEventManager<RepositoryManager, DbJournalInfo> getAdminEventManager() 
	{
		return journalInfo.admin().getJournalManager().events();
	}

	
	@Override
	protected final DbJournalInfo getAtomTarget() 
	{
		return journalInfo;
	}
}
