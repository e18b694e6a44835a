/*
 * Processes a new-user journal record against the database using the repository manager and its
 * user manager. initializeUser creates the user into candidateUser, logs the outcome and then
 * notifies user-event listeners. onEndTransaction copies the candidate into jpaUser, which the
 * UUID, ID, principal-encoding and date getters read, so those getters throw a
 * NullPointerException until it has run. checkUserIdX rejects reuse of an existing non-negative
 * user ID.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.atom.DbUser;
import core.traction.db.jpa.JpaUser;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.manager.UserManager;
import core.traction.journal.admin.event.UserCreateEvent;
import core.traction.journal.admin.event.UserEventManager;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.processor.NewUserRecordProcessor;

import java.util.Date;
import java.util.HashMap;

import tsi.sdk.JournalRequest_;
import tsi.sdk.admin.principal.Principal_;

/**
 * DB-specific implementation of NewUserRecordProcessor, which processes
 * new user records.
 *
 */
public class DbNewUserRecordProcessor extends NewUserRecordProcessor<DbJournalInfo>
{
	private final RepositoryManager rm;
	private final UserManager userMgr;
	
	private JpaUser jpaUser;
	private JpaUser candidateUser;
	
	
	public DbNewUserRecordProcessor(NewUserRecord record, 
			DbJournalInfo journalInfo, 
			JournalRequest_ jreq)
	{
		super(record, journalInfo, jreq);
		
		this.rm = DbEngine.getRepositoryTransactionManager();
		this.userMgr = rm.getUserManager();
	}

	@Override
	protected final String getNewUserUuid()
	{
		return jpaUser.getObjectId();
	}

	@Override
	protected final int getNewUserId()
	{
		return jpaUser.getUserId();
	}

	@Override
	protected final String getNewUserPrincipalEncoding()
	{
		return jpaUser.getPrincipal().getEncoding();
	}

	@Override			
	public final Date getSuccessfulProcessingDate()
	{
		return jpaUser.getRecordTime();
	}

	@Override
	protected final void preProcess()
	{
	}


	@Override
	protected final void beginTransaction()
	{
		rm.startTransaction();				
	}

	@Override
	protected final void endTransaction()
	{
		rm.commitTransaction();
	}
		
	protected void onEndTransaction()
	{
		jpaUser = candidateUser;		
	}
	
	@Override
	protected final void cancelTransaction()
	{
		rm.cancelTransaction();
	}

	@Override
	protected final void postProcess()
	{
	}
	
	/**
	 * Creates the user in the DB and notifies listeners of the creation.
	 * 
	 * @param finalProperties
	 * @throws UserCreationException
	 */
	@Override
	protected final void initializeUser(HashMap<String,String> finalProperties) throws UserCreationException
	{
		try
		{
			// A null principalEncoding passes a null principal; otherwise one is built from the
			// encoding. If this call throws, the finally block still logs, and the exception skips
			// the notification below.
			this.candidateUser = this.userMgr.createNewUser(
					record.newUser.id,
					record.newUser.name,
					record.newUser.uuid,
					record.password.hash,
					record.password.version,
					record.active,
					record.principalEncoding == null ? null : Principal_.create(null, record.principalEncoding),
					finalProperties);
		}
		finally
		{ 
			if(this.candidateUser == null)
				Debug.records.println("[DbNewUserRecordProcessor] unable to create the user ", 
						record.newUser.name, ".");
			else
				Debug.records.println("[DbNewUserRecordProcessor] successfully created new user ", 
						candidateUser.getName(), " (", 
						candidateUser.getUserId(), ") as object ID ",
						candidateUser.getObjectId());
		}
		
		// The user handed to listeners is fetched by the record's ID through the atom factory, not
		// taken from candidateUser.
		DbUser newUser = journalInfo.atoms().getUser(record.newUser.id);
		// Any exception from notifying listeners is added to the result instead of being thrown,
		// so initializeUser still returns normally after a listener fails.
		try { onSuccess(newUser); } catch(Exception e) { result.addException(e); }
	}

	private final void onSuccess(DbUser newUser)
	{
		// The cast requires the admin user manager's events() object to be a UserEventManager; a
		// ClassCastException here is also collected in the result by the caller above.
		UserEventManager uem = (UserEventManager) journalInfo.admin().getUserManager().events();
		uem.notifyUserCreate(newUser, new UserCreateEvent(rm));	
	}

	@Override
	protected final void checkUserIdX() throws UserCreationException
	{
		// Negative IDs are OK; bypass validation
		if(this.record.newUser.id < 0)
			return;
		
		// For id 7 with user 7 already present this throws a UserCreationException with code 0;
		// negative IDs never reach this lookup.
		if(this.userMgr.getUserById(this.record.newUser.id) != null)
			throw new UserCreationException(i18n.core("error_message_new_user_reusing_id"), 0);
	}	
}
