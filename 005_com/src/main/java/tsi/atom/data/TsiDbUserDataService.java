/*
 * Serves per-user configuration data for a journal through a Guava loading cache that maps ids to
 * TsiDbUserData objects. The write methods load a user through that cache, apply a new-user or
 * settings-change record to it, then pass any new password to the shared password history manager.
 * At startup, performStorageMigrations and performPropertyMigrations check the version the journal
 * was last run with. The first moves journaled user properties into per-user properties files, and
 * the second renames two old property keys for every named user. Cache entries have no size or
 * time limit, so they stay until clearCache invalidates them all.
 */
package tsi.atom.data;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.AbstractUserDataService;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.SqlDbPasswordHistoryManager;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.PasswordField;
import core.traction.journal.record.UserField;
import core.traction.journal.record.UserSettingsChangeRecord;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.util.PasswordUtil;
import core.traction.util.bootstrap.BootstrapUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tsi.TsiDbUserInfo;
import tsi.admin.AdminRecord;
import tsi.admin.TsiDbJournalInfo;
import tsi.admin.TsiDbManager;
import tsi.sdk.admin.AdminRecord_;
import tsi.tsiDb;

/**
 * Implementation class for UserDataService.
 */
public final class TsiDbUserDataService extends AbstractUserDataService<TsiDbJournalInfo, TsiDbUserData, AdminRecord> {
	/**
	 * Property name removed from each user's settings during the move to properties files, so it
	 * is not carried into the new file.
	 */
	private static final String OLD_SERVER_ADMIN = "SA";
	
	/**
	 * Integer value of the user provider journal property meaning that user data is
	 * stored using journal entries rather than property files. 
	 */
	private static final int USER_PROVIDER_VALUE_JOURNAL = 0;
	
	/**
	 * Built without size or expiry limits, so every loaded user stays cached until clearCache;
	 * recordStats makes the counts returned by getCacheStatsProvider available.
	 */
	private final LoadingCache<Integer, TsiDbUserData> id2user = CacheBuilder.newBuilder().recordStats().build(TsiDbFileUserData.getCacheLoader());
	
	public static final TsiDbUserDataService createInstance(TsiDbJournalInfo journalInfo)	{
		return new TsiDbUserDataService(journalInfo);
	}
	
	private static final SqlDbPasswordHistoryManager passwordHistory()
			{ return SqlDbPasswordHistoryManager.getInstance(); }

	/**
	 * @return true if there was no need to write new user data or if the write succeeded.
	 */
	private static final boolean translateOldUserPropertyNames(TsiDbUserData data)	{
		final GetProperty rawProps = data.getProperties();
		final String activeLabelActionsSet = SimpleProperties.loadString(
									rawProps,
									"customlabelactionset.active",
									null);
		final String inactiveLabelActionsSet = SimpleProperties.loadString(
									rawProps,
									"customlabelactionset.inactive",
									null);
		
		// When neither old dotted key is present there is nothing to write, which counts as
		// success without opening a writable store.
		if (activeLabelActionsSet == null
				&& inactiveLabelActionsSet == null)	{
			return true;
		}
		
		// Each old key is cleared by putting null and its value is copied under the underscore
		// name, e.g. customlabelactionset.active=X becomes customlabelactionset_active=X.
		final PropStore userProps = UserDataInterpreter.getInstance(data)
				.getPropStoreForReadWrite(
						BootstrapUtil.getSuperUserContext());		
		if (activeLabelActionsSet != null)	{
			userProps.putProperty("customlabelactionset.active", null);
			userProps.putProperty("customlabelactionset_active",
								  activeLabelActionsSet);
		}
		
		if (inactiveLabelActionsSet != null)	{
			userProps.putProperty("customlabelactionset.inactive", null);
			userProps.putProperty("customlabelactionset_inactive",
								  inactiveLabelActionsSet);
		}
		
		// The puts take effect only on commit; any result other than 1 is reported as success.
		final int ret = userProps.commitChanges(AdminRecord_.createInstance());
		
		// 1 signals a failed commit
		if (ret == 1)	{
			return false;
		}
		
		return true;
	}
		
	private TsiDbUserDataService(TsiDbJournalInfo journalInfo) {
		super(journalInfo);
		
	}
	
	public final Supplier<CacheStats> getCacheStatsProvider()	{
		// A method reference is returned, so each call of the supplier reads the stats at that
		// moment rather than a snapshot taken here.
		return id2user::stats;
	}

	public final void clearCache()	{
		id2user.invalidateAll();
	}
	
	public final void initPasswordHistoryManager() throws CannotInitializeException	{
		passwordHistory().init();
	}

	@Override
	public final TsiDbUserData getUserData(int id) throws IOException	{
		try {
			// The cache key comes from UserData.getUseUserDataIdKey, so ids that map to the same
			// key share one cached object.
			return id2user.get(UserData.getUseUserDataIdKey(id));
		}
		catch (Exception e) {
			// Guava wraps loader failures, so the chain is walked to its root: an IOException
			// inside the loader's TractionRuntimeException comes back out as the IOException, an
			// unknown id's IllegalArgumentException is rethrown as is, and any other checked cause
			// is wrapped in TractionRuntimeException.
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			if (rootCause == null)
				rootCause = e;
			if (rootCause instanceof RuntimeException)
				throw (RuntimeException) rootCause;
			if (rootCause instanceof IOException)
				throw (IOException) rootCause;
			else
				throw new TractionRuntimeException(rootCause);
		}
	}

	@Override
	public final Stream<TsiDbUserData> getAllNamedUserDatas()	{
		// Each Passwd id is loaded through getUserDataSafe, lazily as the stream is consumed.
		return tsiDb.Passwd.userIds()
				.map(userId -> getUserDataSafe((int) userId));
	}

	@Override
	public final void setPropertiesForNewUser(NewUserRecord record, AdminRecord adminRec)
			throws IOException	{	
		// special accounts: owner, superuser and visitor
		switch (record.newUser.id)	{
			case -69:
			case -126:
			case -1:
				throw new UnsupportedOperationException(
						i18n.core("usersetup_special_account_not_configurable_message"));
		}

		final TsiDbUserData userData = getUserData(record.newUser.id);
		
		// The history is updated only after applyChanges returns without throwing, so a failed
		// write records no password.
		userData.applyChanges(record, adminRec);

		recordPassword(userData, record.password, record.date);
	}
	
	private final void recordPassword(TsiDbUserData data,
									  PasswordField password,
									  Date asOf)	{
		// A record without a password leaves the history untouched, and a missing date is taken as
		// the current time.
		if (password == null)	{ return; }
		if (asOf == null)	{ asOf = new Date(); }

		passwordHistory().recordNewPassword(data, password, asOf);
	}

	@Override	
	public final void changePropertiesForExistingUser(UserSettingsChangeRecord record, AdminRecord adminRec)
			throws IOException, UnsupportedOperationException	{
		// applyChanges throws UnsupportedOperationException for accounts without modifiable
		// properties, before any history is recorded.
		final TsiDbUserData userData = getUserData(record.target.id);
			
		userData.applyChanges(record, adminRec);		
		recordPassword(userData, record.newPassword, record.date);
	}
	
	@Override
	public final void performStorageMigrations()	{
		final JournalDataInterpreter journalData = journalInfo.getJournalDataInterpreter();
		
		final double lastRunWith = journalData.getLastRunWith();
		
    	// Journals last run with 3.7014 or later already keep user settings in files, so nothing
    	// is done or logged.
    	if (lastRunWith >= 3.7014)	{
    		/* No need to migrate the data storage model for user configuration
    		 * data. */
    		return;
    	}
		
		Debug.logImportantInfo("Performing user property storage migration (last run with "
							   + lastRunWith + ").");
		
		// Runs before the conversion below writes any user file.
		journalInfo.ensureDirectoriesExist(false);
		
    	try	{						
			final PropStore journalProps = journalData.getPropStoreForReadWrite(OtherUserContext.forUser(Engine.atoms.getSuperUser()));
			// A missing userprovider property yields Integer.MIN_VALUE, which differs from the
			// journal value 0, so only journals explicitly set to journal storage are migrated.
			final int storeUserDataInJournal = SimpleProperties.loadInt(
														journalProps,
														"userprovider", 
														Integer.MIN_VALUE);
																
				
			if (storeUserDataInJournal == USER_PROVIDER_VALUE_JOURNAL)	{
				Debug.logImportantInfo("Migrating this journal to use properties files for user configuration settings.");
				
				// The property is cleared only after every user converts; if the conversion
				// throws, the property stays, and because convertUserDataToFile skips users
				// already converted, a later run can retry safely.
				migrateFromJournaledUserPropertiesToFileUserProperties();	
				SimpleProperties.saveString(journalProps,
											"userprovider",
											null);
				// A result of 1 marks a failed commit; it is logged as severe but does not stop
				// startup.
				final int resultCode = journalProps.commitChanges(AdminRecord_.createInstance());		
				if (resultCode == 1)	{
					Debug.logSevere(null, "Unable to set userprovider= property in journal configuration.");
				}
			}
		}
		catch (Exception e)	{
			// Any failure, including the first IOException from a user conversion, is wrapped in
			// CannotInitializeException.
			throw new CannotInitializeException(
					"There was an unexpected error while attempting this journal to use properties files for user configuration settings.",
					e,
					true);
		}
		
		Debug.logImportantInfo("User property storage migration complete.");
	}

	@Override
	public final void performPropertyMigrations(final double lastRunWith)	{
    	// Journals last run with 6.111 or later already use the underscore property names.
    	if (lastRunWith >= 6.111)	{
    		/* Nothing to translate for journals last run with this version
    		 * or later. */
    		return;
    	}
    	
		Debug.logImportantInfo("Performing user property migrations (last run with "
							   + lastRunWith + ").");

		final Iterator<TsiDbUserData> allUsers = getAllNamedUserDatas().iterator();
		
		while (allUsers.hasNext())	{
			final TsiDbUserData data = allUsers.next();
			// A failed commit for one user is logged and the loop continues with the remaining
			// users.
			final boolean success = translateOldUserPropertyNames(data);
			if (!success)	{
				Debug.logWarning("Failed to translate old user properties for " + data.getName()
                				 + " (" + data.getId() + ").");
			}
		}
		
		Debug.logImportantInfo("User property migrations complete.");
	}
	
    private final void migrateFromJournaledUserPropertiesToFileUserProperties() throws IOException	{
    	// Every user id in Passwd is visited, so users after a gap in ids are migrated too. The
    	// first failure is rethrown once all users have been tried.
    	IOException failure = null;
    	for (Iterator<Integer> userIds = tsiDb.Passwd.userIds().iterator(); userIds.hasNext(); )	{
    		TsiDbUserInfo ui = tsiDb.Passwd.getUser(userIds.next());
    		if (ui == null)	{
    			continue;
    		}
    		try	{
    			convertUserDataToFile(ui);
    		}
    		catch (IOException e)	{
    			Debug.logError(e,
    						   "Unable to convert the user data from journaled to properties file for "
    						   + ui.getUserId() + " / " + ui.getUsername());
    			if (failure == null)	{
    				failure = e;
    			}
    		}
    	}
    	if (failure != null)	{
    		throw failure;
    	}
    }
    
    private final void convertUserDataToFile(TsiDbUserInfo ui) throws IOException	{
		final TsiDbFileUserData newUserData = TsiDbFileUserData
				.createInstanceForCurrentJournal(ui.getUserId(), ui.getUsername());
		// An existing file means this user was converted on an earlier run; returning here keeps a
		// rerun from overwriting it.
		if (newUserData.exists())	{
			Debug.user.println("User data for ", ui.getUserId(), " / ", ui.getUsername(), " has already been converted.");
			return;
		}
		
		// Properties are copied from the journaled user info into a plain map, then saved in one
		// call together with the user name.
		final Map<String, String> copied = new HashMap<>();
		
		for (String name : ui.getPropertyNames())	{
			copied.put(name, ui.getProperty(name));
		}
		
		copied.remove(OLD_SERVER_ADMIN);
		
		newUserData.saveForMigration(copied, ui.getUsername());
		Debug.user.println("Converted journal user data for ", ui.getUserId(), " / ", ui.getUsername());    		
    }
    
	/**
	 * Rewrites the stored password hash of every user as a password change
	 * made by the superuser.
	 */
	public final void hashAllPasswords() throws IOException	{
		// One admin record collects every user's change and is written once, under the superuser
		// id, after the loop; one change record is reused, with target and password reset for each
		// user.
		final AdminRecord adminRec = new AdminRecord();
		
		final UserSettingsChangeRecord record = new UserSettingsChangeRecord();
		record.user = new UserField();
		record.user.id = -126;
		
		for(User_ user : journalInfo.atoms().getUsers())	{
			record.target = UserField.fromUser(user);
			
			final TsiDbUserData userData = getUserData(user.getId());
			
			// Because newPassword is always set here, applyChanges marks the password as
			// explicitly changed for every user.
			final String rawPassword = tsiDb.Passwd.getUser(user.getId()).getPassword().hash;
			record.newPassword = PasswordUtil.getPasswordField(rawPassword);

			userData.applyChanges(record, adminRec);
		}

		TsiDbManager.writeAdminRecord(-126, adminRec);
	}

	@Override
	protected final void applyShareableChanges(TsiDbUserData data,
											   UserSettingsChangeRecord record,
											   AdminRecord adminRec)
			throws IOException, UnsupportedOperationException	{
		// The user data object refuses accounts without modifiable properties and writes without
		// the username/password flag.
		data.applyShareableChanges(record, adminRec);
	}
}
