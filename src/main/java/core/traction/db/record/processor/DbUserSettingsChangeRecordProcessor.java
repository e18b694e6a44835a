/*
 * Applies a user settings change record to the stored user account. The target is checked first,
 * and then the JPA user is looked up by the record's target id. modifyJpaObject copies over a new
 * name, password hash and active flag, and notifies the user event manager for each change it
 * actually makes. The fields record, journalInfo, rm and candidateJpaObj are inherited, and
 * candidateJpaObj must already hold the loaded user when modifyJpaObject runs.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.atom.DbUser;
import core.traction.db.jpa.JpaUser;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.event.AdminEventManager;
import core.traction.journal.admin.event.UserActiveChangeEvent;
import core.traction.journal.admin.event.UserEventManager;
import core.traction.journal.admin.event.UserPasswordChangeEvent;
import core.traction.journal.admin.event.UserRenameEvent;
import core.traction.journal.atom.User_;
import core.traction.journal.record.UserSettingsChangeRecord;
import core.traction.journal.record.processor.SettingsChangeUniquePropertiesTrackerWrapper;

public class DbUserSettingsChangeRecordProcessor extends DbSettingsChangeRecordProcessor<UserSettingsChangeRecord, DbUser, JpaUser>
{
	public DbUserSettingsChangeRecordProcessor(UserSettingsChangeRecord record, DbJournalInfo journalInfo)
	{
		super(record,journalInfo);
	}
	
	/**
	 * Rejects a record that has no target, a negative id, or a name that is null or only
	 * whitespace. An id of 0 passes, while a name like "  " trims to empty and is rejected.
	 */
	protected void validateTarget() throws SettingsChangeException
	{
		if (record.target==null)
		{
			throw new SettingsChangeException("This UserSettingsChangeRecord is missing a target.");
		}
		if (record.target.id<0 || record.target.name==null || record.target.name.trim().length()==0)
		{
			throw new SettingsChangeException("This UserSettingsChangeRecord has incomplete target information.");
		}
	}

	protected void saveTargetUuid()
	{
		// Copies the persisted object's id back into the record's target, so the record carries
		// the uuid of the user it changed.
		record.target.uuid = getJpaObjectId();
	}
	
	protected final SettingsChangeUniquePropertiesTrackerWrapper<User_, UserSettingsChangeRecord> getUniquePropertyTrackerWrapper()
	{
		return SettingsChangeUniquePropertiesTrackerWrapper.forUserSettingsChange(record);
	}
	
	@Override
	protected JpaUser getJpaObject()
	{
		return rm.getUserManager().getUserById(record.target.id);
	}

	@Override
	protected void modifyJpaObject()
	{
		Debug.records.println("[DbUserSettingsChangeRecordProcessor] Saving user properties.");
		
		DbUser targetSdkUser = getAtomTarget();
		
		String username = record.target.name;
		
		UserEventManager<RepositoryManager,DbUser> events = journalInfo.admin().getUserManager().events();
		
		// The names are compared with equals, so a change of case alone counts as a rename. The
		// old name is read before setName so that the rename event can report both names.
		if (!candidateJpaObj.getName().equals(username))
		{
			Debug.records.println("[DbUserSettingsChangeRecordProcessor] Changing user name '", candidateJpaObj.getName(), "' to '", username+"'");
			
			String oldName = candidateJpaObj.getName();
			
			candidateJpaObj.setName(username);
			
			events.notifyUserRename(targetSdkUser, new UserRenameEvent(rm,oldName,username));
		}
		
		// A supplied password is applied and announced even when it matches the stored one. The
		// hash and its version are always set as a pair.
		if (record.newPassword != null)
		{
			Debug.records.println("[DbUserSettingsChangeRecordProcessor] Changing password.");
			
			candidateJpaObj.setPasswordHash(record.newPassword.hash);
			candidateJpaObj.setPasswordHashVersion(record.newPassword.version);
			
			events.notifyUserPasswordChange(targetSdkUser, new UserPasswordChangeEvent(rm));
		}

		// Acts only when the record supplies a status that differs from the current one. A null
		// status leaves the flag untouched and sends no event.
		if (record.newActiveStatus!=null && record.newActiveStatus!=candidateJpaObj.getIsActive())
		{
			Debug.records.println("[DbUserSettingsChangeRecordProcessor] Toggling active status from ", candidateJpaObj.getIsActive(), " to ", record.newActiveStatus);
			
			candidateJpaObj.setIsActive(record.newActiveStatus);		
			
			events.notifyUserActiveChange(targetSdkUser, new UserActiveChangeEvent(rm,record.newActiveStatus));
		}
	}
	
	@Override
	protected final AdminEventManager<RepositoryManager,DbUser> getAdminEventManager()
	{
		// Returns the same user event manager that modifyJpaObject notifies.
		return journalInfo.admin().getUserManager().events();
	}
	
	@Override
	protected void onUpdate()
	{
		// Only logs. Nothing is written when settingsChanges is null or lacks the "principal" key.
		if (record.settingsChanges!=null && record.settingsChanges.containsKey("principal"))
		{
			Debug.log.println("The security principal for the user account "
					+ record.target.id
					+ " has been changed to "
					+ record.settingsChanges.get("principal"));
		}
	}

	@Override
	public final DbUser getAtomTarget()
	{
		// Resolves the SDK user for the record's target through the journal's atom lookup.
		// modifyJpaObject passes this user to every event it sends.
		return record.target.getUser(journalInfo.atoms());
	}
}
