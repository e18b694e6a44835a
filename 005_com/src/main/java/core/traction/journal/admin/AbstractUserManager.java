/*
 * User-level admin operations over a UserDataService. The digest setters filter the requested user
 * ids against each user's stored "serverdigestson" value before writing.
 * forceAllUsersPasswordChange sets "changepw" for every user in one call.
 * verifyAndFixUserPrincipals scans all named users for wrong or repeated principal encodings. It
 * then resets the affected users to the encoding derived from their id, and for wrong ones also
 * creates an ACL recovery group. Every write runs between the DataServiceManager start and finish
 * callbacks, with the failed callback on error.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.admin.event.UserEventManager;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.atom.data.UserDataService;
import core.traction.journal.record.UserField;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.StandardAdminEventListeners;
import tsi.sdk.admin.acl.AclPermissionsManager;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionType;
import tsi.sdk.admin.principal.TractionUser;

abstract public class AbstractUserManager<
	J extends JournalInfo<J>, 
	D, 
	U extends User_, 
	S extends UserDataService<?, A>, 
	A
> 
extends AbstractManager<
	J, 
	D, 
	U, 
	UserEventManager<D, U>,
	S
> 
implements
	UserManager<D, U>
{	
	/**
	 * Start, failed and finish hooks around user writes; start's return value is passed to every
	 * data service call made for that record.
	 */
	private final DataServiceManager<? super UserSettingsChangeRecord, A> dataServiceManager;

	
	protected AbstractUserManager(
		final J journalInfo,
		UserEventManager<D, U> events,
		S dataService,
		DataServiceManager<? super UserSettingsChangeRecord, A> dataServiceManager
	) {
		super(journalInfo, events, dataService);
		
		this.dataServiceManager = dataServiceManager;
	}
	
	private final UserSettingsChangeRecord getBaseAutoUserSettingsRecord() {
		UserSettingsChangeRecord r = new UserSettingsChangeRecord();
		this.setBaseAutoAdminRecordProperties(r);
		
		return r;
	}


	@Override
	final public void setServerDigestUsers(
		final Set<Integer> setServerDigestsOn,
		final Set<Integer> setServerDigestsOff,
		final int adminUserId
	)
	throws IOException
	{
		// Both sets are trimmed in place, so the caller's sets lose ids already at the requested
		// value; null sets count as empty.
		this.cleanDigestSubscribedUsersList(setServerDigestsOn, true);
		this.cleanDigestSubscribedUsersList(setServerDigestsOff, false);
		
		if (
			CollectionsUtil.isNullOrEmpty(setServerDigestsOn) && 
			CollectionsUtil.isNullOrEmpty(setServerDigestsOff)
		) {
			return;
		}
		
		// The record is reused for both writes; "serverdigestson" is replaced before each call,
		// which relies on each call reading it at once. Failure calls the failed callback and
		// is thrown to the caller.
		final UserSettingsChangeRecord r = this.getBaseAutoUserSettingsRecord();
		
		final A auxiliary = this.dataServiceManager.onStartDataServiceChanges(r);
		try {
			if (!CollectionsUtil.isNullOrEmpty(setServerDigestsOn)) {
				r.getSettingsChangesForWrite().put("serverdigestson", NativeTypeConversion.booleanToString(true));
				this.dataService.changePropertiesForExistingUsers(setServerDigestsOn, r, auxiliary);
			}
			if (!CollectionsUtil.isNullOrEmpty(setServerDigestsOff)) {
				r.getSettingsChangesForWrite().put("serverdigestson", NativeTypeConversion.booleanToString(false));
				this.dataService.changePropertiesForExistingUsers(setServerDigestsOff, r, auxiliary);
			}
		} catch (Exception e) {
			this.dataServiceManager.onFailedDataServiceChanges(r, auxiliary);
			// Every failure, runtime ones included, reaches the caller as an IOException.
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
		this.dataServiceManager.onFinishDataServiceChanges(r, auxiliary);
	}

	
	@Override
	final public void forceAllUsersPasswordChange(final int adminUserId) throws IOException {
		// No cleaning step and no early return: the write and its callbacks always run, even if
		// every user already has the flag set.
		final UserSettingsChangeRecord r = this.getBaseAutoUserSettingsRecord();
		
		final A auxiliary = this.dataServiceManager.onStartDataServiceChanges(r);
		try {
			// Failure here is also thrown after the failed callback.
			r.getSettingsChangesForWrite().put("changepw", NativeTypeConversion.booleanToString(true));
			// a null user set applies the change to all users
			this.dataService.changePropertiesForExistingUsers(null, r, auxiliary);
		} catch (Exception e) {
			this.dataServiceManager.onFailedDataServiceChanges(r, auxiliary);
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
		this.dataServiceManager.onFinishDataServiceChanges(r, auxiliary);
	}
	
	
	@Override
	final public void initStandardUserChangeListener(final String[] propertyNames) {
		this.events.addUserChangeListener(propertyNames, StandardAdminEventListeners.getUserChangeListener());
	}
	
	
	@Override
	final public boolean verifyAndFixUserPrincipals() throws IOException {
		// Returns true when any repair was made and false when nothing was found; a repair that
		// fails throws IOException instead.
		Debug.logInfo("Checking for mismatched or duplicated user security principals.");
		
		final List<UserData> wrongTractionPrincipalUserDatas = new ArrayList<>();
		final List<UserData> duplicatedPrincipalsUserDatas = new ArrayList<>();
		final Set<String> seenEncodings = new HashSet<>();
		
		final Iterator<? extends UserData> allNamedUsers = this.dataService.getAllNamedUserDatas().iterator();
		
		// Each user is checked on its own: a RuntimeException for one user is logged and that user
		// is skipped, so one bad record does not stop the scan.
		while (allNamedUsers.hasNext()) {
			try {
				final UserData userData = allNamedUsers.next();
				final int userId = userData.getId().intValue();
				final String principalEncodingFromUserData = userData.getPrincipalEncoding();
				
				// A user with a wrong encoding is never added to seenEncodings, so it neither
				// counts as a duplicate nor makes a later user look like one.
				if (TractionType.isWrongTractionPrincipalEncodingForNamedUser(userId, principalEncodingFromUserData)) {
					wrongTractionPrincipalUserDatas.add(userData);
				} else if (StringUtils.isNotBlank(principalEncodingFromUserData) && !seenEncodings.add(principalEncodingFromUserData)) {
					duplicatedPrincipalsUserDatas.add(userData);
				}
			} catch (RuntimeException e) {
				Debug.logSevere(e, "User principal verification failed");
			}
		}
		
		return this.handleUserPrincipalFixes(wrongTractionPrincipalUserDatas, duplicatedPrincipalsUserDatas);
	}


	/**
	 * Logs what was found, repairs it and prints a notice; only the case with both lists empty
	 * returns false.
	 */
	private final boolean handleUserPrincipalFixes(final List<UserData> mismatched, final List<UserData> duplicated) throws IOException {
		if (mismatched.isEmpty()) {
			if (duplicated.isEmpty()) { // nothing to do
				Debug.logInfo("No mismatched or duplicated user security principals found.");
				return false;
			} else {
				Debug.logImportantInfo("Found " + duplicated.size() + " duplicated user principals.");
			}
		} else if (duplicated.isEmpty()) {
			Debug.logImportantInfo("Found " + mismatched.size() + " mismatched built-in user principals.");
		} else {
			Debug.logImportantInfo("Found " + mismatched.size() + " mismatched built-in user principals and " + duplicated.size() + " duplicated user principals.");
		}
		
		Debug.err.println("TeamPage will fix this issue, and then needs to be restarted.");
		Debug.err.println("*");
		Debug.err.println("* Repairing the journal...");
		
		String fixGroupName = null;
		
		if (!mismatched.isEmpty()) {
			// badmap ties each wrong principal, built from the old encoding before any change, to
			// the user at that id. badlist collects, without repeats, that user and any user the
			// wrong principal resolves to; both go to the recovery group.
			final Map<Principal, User_> badmap = new HashMap<Principal, User_>();
			final List<User_> badlist = new ArrayList<User_>(); // for creating acl group
			
			for (UserData userData: mismatched){
				final Principal wrongTractionPrincipal = Principal_.create(null, userData.getPrincipalEncoding());
				
				final User_ user = atoms().getUser(userData.getId().intValue());
				badmap.put(wrongTractionPrincipal, user);
				if (!badlist.contains(user)) badlist.add(user);
				
				final User_ ub = (User_)wrongTractionPrincipal.getTractionUser();
				if (ub != null && !badlist.contains(ub)) badlist.add(ub);
			}
			
			// Duplicated users are reset in the same pass when mismatched ones exist. The reset
			// runs before the group is created, so a failed reset throws before any ACL change.
			final List<UserData> targetUsers = new ArrayList<UserData>(mismatched);
			targetUsers.addAll(duplicated);
			this.setUsersToTractionPrincipals(targetUsers);

			// Only this branch sets fixGroupName, so the permissions notice below is printed only
			// when mismatched principals were fixed.
			fixGroupName = AclPermissionsManager.createAclRecoveryErrorGroupAndDenyLoginAclEntry(badlist, badmap);
		} else if (!duplicated.isEmpty()) {
			this.setUsersToTractionPrincipals(duplicated);
		}
		
		Debug.err.println("*");
		Debug.err.println("* Repair operation complete.");
		Debug.err.println("*");
		if (fixGroupName != null) {
			Debug.err.println("* IMPORTANT!  Changes were made that affect permissions");
			Debug.err.println("* and group membership.  Please review the server group");
			Debug.err.println("* " + fixGroupName +" for a list of affected");
			Debug.err.println("* users.");
			Debug.err.println("*");
			Debug.err.println("* Please read Support1254, located at:");
			Debug.err.println("* https://support.example/permalink/Support1254");
			Debug.err.println("*");
		}
		
		return true;
	}


	/**
	 * Gives each user the encoding derived from its own id, reusing one record per user. Like
	 * the digest setters, failures are rethrown after the failed callback.
	 */
	private final void setUsersToTractionPrincipals(final List<UserData> mismatched) throws IOException {
		final UserSettingsChangeRecord r = this.getBaseAutoUserSettingsRecord();
		
		final A auxiliary = this.dataServiceManager.onStartDataServiceChanges(r);
		try {
			for (UserData userData : mismatched) {
			    // The single record is overwritten for each user, so each
			    // changePropertiesForExistingUser call has to take what it needs before the next
			    // iteration.
			    r.target = UserField.fromUserData(userData);
			    r.newPrincipalEncoding = TractionUser.getEncodingForId(userData.getId().intValue());
				this.dataService.changePropertiesForExistingUser(r, auxiliary);
			}
		} catch (IOException | RuntimeException e) {
			this.dataServiceManager.onFailedDataServiceChanges(r, auxiliary);
			throw e;
		}
		this.dataServiceManager.onFinishDataServiceChanges(r, auxiliary);
	}
	
	/**
	 * Matches users whose stored "serverdigestson" already equals valueToSet, so removeIf drops
	 * them. A load failure is logged and the user does not match, so the id stays in the set and
	 * is written.
	 */
	private final Predicate<Integer> isSubscribedToDigestMatcher(final boolean valueToSet) {
		return new Predicate<Integer>() {
		    @Override
			final public boolean test(final Integer userId) {
				try {
					final UserData data = AbstractUserManager.this.dataService.getUserData(userId);
					if (SimpleProperties.loadBoolean(data.getProperties(), "serverdigestson") != valueToSet) {
						return false;
					}
					
					return true;
				} catch (IOException | RuntimeException e) {
					Debug.logError(e, "Failed to load user data for user ID " + userId);
					return false;
				}
			}
		};
	}

	
	private final void cleanDigestSubscribedUsersList(final Set<Integer> userIds, final boolean valueToSet) {
		if (userIds != null) {
			userIds.removeIf(this.isSubscribedToDigestMatcher(valueToSet));
		}
	}
}
