/*
 * Adapts the generic user manager to a tsiDb journal. User ids and name lookups come from the
 * static tsiDb.Passwd table. User counts are found by walking the current journal's users.
 * Temporary user profiles are files in one directory and are pruned by file age.
 */
package tsi.admin;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.AbstractUserManager;
import core.traction.journal.admin.AtomCounts;
import core.traction.journal.admin.SimpleAtomCounts;
import core.traction.journal.admin.UserManager;
import core.traction.journal.admin.event.AbstractUserEventManager;
import core.traction.sdk.admin.AuthenticationHistoryManager;
import core.traction.sdk.admin.UserPropertiesAuthenticationHistoryManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbUser;
import tsi.atom.data.TsiDbUserDataService;
import tsi.tsiDb;

public final class TsiDbUserManager
	extends AbstractUserManager<TsiDbJournalInfo, NoDbManager, TsiDbUser, TsiDbUserDataService, AdminRecord>
{

	public static final TsiDbUserManager createInstance(final TsiDbJournalInfo journalInfo) {
		return new TsiDbUserManager(journalInfo);
	}

	private TsiDbUserManager(final TsiDbJournalInfo journalInfo) {
		super(journalInfo, new AbstractUserEventManager<>(),
			TsiDbUserDataService.createInstance(journalInfo), TsiDbJournalInfo.DATA_SERVICE_MANAGER);
	}

	@Override
	public final boolean userExists(final String username) {
		// A null name never exists. A Passwd id other than -1 means a known user. "Visitor" in any
		// letter case also counts as existing, even without a Passwd entry.
		if (username == null) {
			return false;
		}
		
		if (tsiDb.Passwd.getUserId(username) != -1) {
			return true;
		}
		
		if (username.equalsIgnoreCase("Visitor")) {
			return true;
		}
		
		return false;
	}


	@Override
	public final void hashAllPasswords() throws IOException {
		dataService.hashAllPasswords();
	}

	@Override
	public final UserManager.TemporaryUserProfile getTemporaryUserProfile(final String key) {
		// Wraps the key in a profile object; whether it exists is not checked here.
		return new JournalDirectoryTemporaryUserProfile(key);
	}

	@Override
	public final UserManager.TemporaryUserProfile createNewTemporaryUserProfile(final String key, final GetProperty props) {
		Debug.usersetup.println("Creating new temporary user profile at ", key);
		return JournalDirectoryTemporaryUserProfile.createInstance(key, props);
	}

	@Override
	public final void cleanUpTemporaryUserProfiles(final Date now, final long maxAgeInMs) {
		// A file's age is the current time minus its last modification time. A file exactly
		// maxAgeInMs old is deleted too: with now at 10,000 ms, a file modified at 4,000 and a
		// maximum of 6,000, the age is 6,000 and the file goes.
		final long nowRaw = now.getTime();
		final File newProfilesDir = TsiDbAdminFactory.getTemporaryUserProfilesDirectory();
		final String[] fileNames;
		long age;

		//...Find the old files in the profiles directory, if the directory exists.
		if ((!newProfilesDir.exists()) || (!newProfilesDir.isDirectory())) {
			return;
		}

		fileNames = newProfilesDir.list();

		// list returns null when the directory cannot be read, so this is also treated as nothing
		// to clean.
		if (fileNames == null) {
			return;
		}

		for (final String fileName: fileNames) {
			final File f = new File(newProfilesDir, fileName);

			//...Find the age of the file and see whether it needs to go.
			age = nowRaw - f.lastModified();

			if (age >= maxAgeInMs) {
				if (Debug.daemon.enabled()) {
					Debug.daemon.println(
						"Deleting temp profile ", fileName,
						" aged ", DurationFormats.getFormattedDuration(age));
				}

				// The result of delete is ignored, so a file that cannot be deleted is simply
				// tried again on the next cleanup.
				f.delete();
			}
		}
	}

	@Override
	public final int[] getAllUserIds() {
		return tsiDb.Passwd.getalluids();
	}

	@Override
	public final TsiDbUserDataService getUserDataService() {
		return dataService;
	}

	@Override
	public final AtomCounts getUserCount() {
		// Every user of the current journal is checked, and each lands in exactly one of the two
		// counts.
		int active = 0, inactive = 0;
		for(final TsiDbUser user : atoms().getUsers()) {
			if(user.isActive()) {
				active++;
			} else {
				inactive++;
			}
		}
		return new SimpleAtomCounts(active, inactive);
	}

	@Override
	public final TsiDbAtomFactory atoms() {
		// Resolved at each call from the current journal info, not from the journal passed to the
		// constructor.
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
	}

	@Override
	public final AuthenticationHistoryManager getAuthenticationHistoryManager() {
		// Authentication history comes from one shared manager backed by user properties.
		return UserPropertiesAuthenticationHistoryManager.getInstance();
	}
}
