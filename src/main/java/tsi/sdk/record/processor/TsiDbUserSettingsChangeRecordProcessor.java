/*
 * Applies a user settings change record in stages. The target is first checked for a usable id, a
 * name and a principal encoding allowed for that user. A changed name is validated against the
 * user name rules. Then the stored user data is compared with the record, and the stored
 * properties are rewritten. The comparison fills the four event fields, which are the state shared
 * between saving and firing. The events can only be fired after save has run, and each one reaches
 * the event manager obtained from the journal's user manager.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.event.AdminEventManager;
import core.traction.journal.admin.event.UserActiveChangeEvent;
import core.traction.journal.admin.event.UserEventManager;
import core.traction.journal.admin.event.UserPasswordChangeEvent;
import core.traction.journal.admin.event.UserPrincipalChangeEvent;
import core.traction.journal.admin.event.UserRenameEvent;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.record.UserSettingsChangeRecord;
import core.traction.journal.record.processor.SettingsChangeUniquePropertiesTrackerWrapper;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.AdminRecord;
import tsi.admin.NoDbManager;
import tsi.admin.TsiDbJournalInfo;
import tsi.admin.UserAdmin;
import tsi.atom.TsiDbUser;
import tsi.atom.data.TsiDbUserDataService;
import tsi.sdk.admin.principal.TractionType;

/**
 * <p>TsiDbUserSettingsChangeRecordProcessor persists user settings changes and fires the matching
 * user events (rename, password change, active status change, principal change) once saved.</p>
 */
public class TsiDbUserSettingsChangeRecordProcessor extends TsiDbSettingsChangeRecordProcessor<UserSettingsChangeRecord,TsiDbUser> {

    private UserRenameEvent<NoDbManager> 			renameEvent = null;
    private UserPasswordChangeEvent<NoDbManager> 	passwordChangeEvent = null;
    private UserActiveChangeEvent<NoDbManager>		activeChangeEvent=null;
    private UserPrincipalChangeEvent<NoDbManager>	principalChangeEvent=null;
    private final UserEventManager<NoDbManager,TsiDbUser>			events;
    
    public TsiDbUserSettingsChangeRecordProcessor(
    		final UserSettingsChangeRecord record,
    		final TsiDbJournalInfo journalInfo)
    {
        super(record, journalInfo);
        // The user manager's event manager is cast through the raw type to the generic form this
        // processor needs. getEventManager returns this same instance.
        events = (UserEventManager) journalInfo.admin().getUserManager().events();
    }

    @Override
    protected final void preProcess() throws SettingsChangeException
    {    
        // If the record's name equals the user's current name, no rename is requested, so the name
        // rules are not checked. This keeps an existing name from being rejected as a duplicate of
        // itself.
        if(true == record.target.name.equals(getAtomTarget().getName()))
        {
            return;
        }
        validateUserNameX();
    }
    
    private final void validateUserNameX() throws SettingsChangeException
    {
        // A null message means the name is accepted. Any other message is thrown as a settings
        // change exception with code 3.
        final String errorMsg = UserAdmin.getUserNameError(record.target.name, record.target.id).getMessage();
        if(null == errorMsg)
        {
            return;
        }
        throw new SettingsChangeException(errorMsg, 3);
    }
    
    @Override
    protected final void validateTarget() throws SettingsChangeException
    {
        if(null == record.target)
        {
            throw new SettingsChangeException("This UserSettingsChangeRecord is missing a target.");
        }
        // A negative id such as -1, or a name that is empty or whitespace, leaves the target
        // unusable. Such a record is rejected before anything is looked up by id.
        if (0 > record.target.id ||
            StringUtils.isBlank(record.target.name))
        {
            throw new SettingsChangeException("This UserSettingsChangeRecord has incomplete target information.");
        }
        // The principal check is given the user account resolved from the journal's atoms by the
        // target id, so the encoding is judged against that account.
        if (TractionType.isInvalidTractionUserPrincipalForUser(
                record.newPrincipalEncoding,
                record.target.getUser(journalInfo.atoms())))
        {
            throw new SettingsChangeException("The principal \"" + record.newPrincipalEncoding + "\" is not "
                    + "valid for use with the user account " + record.target.id + ". This is a built-in "
                    + "Traction-type principal encoding. The numeric ID at the end of the encoding must match that "
                    + "of the user account to which it is bound.");
        }
    }
    
    @Override
    protected final SettingsChangeUniquePropertiesTrackerWrapper<User_,UserSettingsChangeRecord> getUniquePropertyTrackerWrapper() {
        return SettingsChangeUniquePropertiesTrackerWrapper.forUserSettingsChange(record);
    }
    
    @Override
    protected final void save(final AdminRecord adminRec) throws SettingsChangeException
    {
    	try
    	{
    		save_(adminRec);
    	}
    	catch (final IOException ioe)
    	{
    		throw SettingsChangeException.fromException(ioe);
    	}
    }
    private final void save_(final AdminRecord adminRec) throws IOException
    {
        Debug.records.println("[TsiUserSettingsChangeRecordProcessor] Saving user properties.");
        final TsiDbUserDataService userSvc = journalInfo.admin().getUserManager().getUserDataService();
        final UserData userData = userSvc.getUserData(record.target.id);
        // The old name is read from the stored data before the properties are changed. This way
        // the rename event carries the name as it was, and no event is made when the name is
        // unchanged.
        if (false == userData.getName().equals(record.target.name))
        {
            Debug.records.println(
            		"[TsiUserSettingsChangeRecordProcessor] Changing user name '",
            		getAtomTarget().getName(),
            		"' to '",
            		record.target.name,
            		"'");
            renameEvent = new UserRenameEvent<NoDbManager>(null, userData.getName(), record.target.name);
        }
        // A password event is created whenever a new password is present, even if it matches the
        // current one.
        if (null != record.newPassword)
        {
            Debug.records.println("[TsiUserSettingsChangeRecordProcessor] Changing password.");
            passwordChangeEvent = new UserPasswordChangeEvent<NoDbManager>(null);
        }
        // The active status is optional. An event is made only when a value is given and it
        // differs from the stored flag. For example, stored true and requested false yields an
        // event carrying false, while stored true and requested true yields none.
        if (null != record.newActiveStatus && record.newActiveStatus != userData.isActive())
        {
            Debug.records.println(
            		"[TsiUserSettingsChangeRecordProcessor] Toggling active status from ",
            		userData.isActive(),
            		" to ",
            		record.newActiveStatus);
            activeChangeEvent = new UserActiveChangeEvent<NoDbManager>(null, record.newActiveStatus);
        }
        // Unlike the active status, the principal event is created whenever a new encoding is
        // present, even if it equals the stored one.
        if (null != record.newPrincipalEncoding)
        {
        	final String oldPrincipalEncoding = userData.getPrincipalEncoding();
        	Debug.records.println(
        			"[TsiUserSettingsChangeRecordProcessor] Changing security principal from ",
        			oldPrincipalEncoding,
        			" to ",
        			record.newPrincipalEncoding);
        	principalChangeEvent = UserPrincipalChangeEvent.createInstance(
            		null,
            		userData.getId(),
            		oldPrincipalEncoding,        		
            		record.newPrincipalEncoding);
        }
        // Persisting comes last, so every old value above is captured before the record's changes
        // overwrite it. If this throws, save reports the failure as a settings change exception.
        userSvc.changePropertiesForExistingUser(record, adminRec);
    }
    
    @Override
    protected final void safeFireSpecialEvents()
    {
    	// Each event field set during save is sent against the current target user. The order is
    	// rename, password, active status, then principal, and fields still null are skipped.
    	final TsiDbUser targetSdkUser = getAtomTarget();
        if (null != renameEvent)
        {
            events.notifyUserRename(targetSdkUser, renameEvent);
        }
        if (null != passwordChangeEvent)
        {
            events.notifyUserPasswordChange(targetSdkUser, passwordChangeEvent);
        }
        if (null != activeChangeEvent)
        {
            events.notifyUserActiveChange(targetSdkUser, activeChangeEvent);
        }
        if (null != principalChangeEvent)
        {
            events.notifyUserPrincipalChange(targetSdkUser, principalChangeEvent);
        }
        
    }
    
    @Override
    protected final AdminEventManager<NoDbManager,TsiDbUser> getEventManager()
    {
        return events;
    }
    
    @Override
    protected final TsiDbUser getAtomTarget()
    {
        // The user is looked up by the record's target id on every call, not cached. Before saving
        // it reflects the user as currently held in the journal's atoms.
        return journalInfo.atoms().getUser(record.target.id);
    }

}
