package tsi.admin;

import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.NewUserRecord;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import tsi.atom.TsiDbUser;
import tsi.atom.data.TsiDbFileUserData;
import tsi.config.AbstractTsiDbJournalConfig;
import tsi.config.TsiDbFileJournalConfig;
import tsi.journal.dbdriver;
import tsi.journal.dbfile;
import tsi.tsiDb;

/**
 * Journal info for the TSIDB dbfile Journal.
 *
 */
public final class TsiDbFileJournalInfo extends TsiDbJournalInfo {
	/**
	 * Determine if there's a journal on disk for the given configuration.
	 *      
	 * @param config the configuration
	 *  
	 * @return true if the configured journal directory exists and is a directory. 
	 */
	public static final boolean journalApparentlyExists(AbstractTsiDbJournalConfig config) {
		String fullPath = getPathFromConfig(config);
		// A config that yields no path means no journal can exist on disk.
		if ( fullPath == null ) {
			return false;
		}
		File driverDir = new File(fullPath);
		// A plain file at the path does not count as a journal.
		if ( !(driverDir.exists() && (driverDir.isDirectory())) ) {
			return false;
		}
		return true;
	}
	
	public static final TsiDbFileJournalInfo createInstance(TsiDbFileJournalConfig config, JournalInfo.Mode mode) {
		return new TsiDbFileJournalInfo(config, mode, getPathFromConfig(config));
	}

	/**
	 * Supply a TsiDbFileJournalInfo instance for a new journal being created,
	 * making use of license details from the license file.
	 * @param config configuration of the new journal.
	 * @param displayName display name of the new journal.
	 * @param adminUserName name of the first user of the journal.
	 * @return a newly initialized TsiDbFileJournalInfo instance in creation mode.
	 */
	public static final TsiDbFileJournalInfo newJournalForCreation(
			TsiDbFileJournalConfig config, 
			String displayName,
			String adminUserName
	) {
		TsiDbFileJournalInfo journalInfo = TsiDbFileJournalInfo.createInstance(config, JournalInfo.Mode.CREATION);
		CLicenseInfo licenseInfo = ServerAdmin.getLicenseInfo();
		// The two version strings are fixed here for every new journal; the license ID and owner
		// master key come from the current license.
		journalInfo.setCreationDetailsForNewJournal(
				licenseInfo.getLicenseID(), 
				licenseInfo.getOwnerMasterKey(),
				displayName, 
				"1.1", 
				"7.0", 
				new Date(), 
				adminUserName);
		return journalInfo;
	}

	
	private TsiDbFileJournalInfo(AbstractTsiDbJournalConfig jic, JournalInfo.Mode mode, String suppliedPath) {
		super(jic, mode, suppliedPath);
	}

	@Override
	public final String getUnlicensedFeatureMessage(CLicenseInfo licenseInfo) {
		// A null message means this journal type reports no unlicensed features.
		return null;
	}
	
	 /**
	  * Create an IODriver
	  *
	 */
	@Override
	public final dbdriver createIODriver() throws IOException {
		return new tsi.journal.dbfile(this.getPath());
	}

	@Override
	public final IndicesBackup getIndicesBackup() {
		return new MetaFilesBackup(this);
	}
	
	/*
	 * Renames the per-user draft directories and user property files of the current
	 * journal from user names to user ids.
	 */
	public final boolean migrateUserFilesToUseIDs()
	{
		File         outputDirectory = getDirectory();
		// The trailing separator lets each rename path be built by plain concatenation.
		String       outputDirPath   = outputDirectory.getPath() + File.separator;
		boolean      success         = true;
		long	     startTime       = 0;

		Debug.err.println ("");
		Debug.err.println ("Migrating user files to use userids...");
		Debug.err.println ("");
		startTime = System.currentTimeMillis();
		for ( TsiDbUser user: atoms().getUsers() )
		{
			String name   = user.getName();
			int    userID = user.getId();

			// The outer draft directory is renamed first, so the second rename must look inside
			// the directory now named by user ID.
			success &= rename (outputDirPath + "drafts"  + File.separator + name,
							   outputDirPath + "drafts"  + File.separator + userID);
			// Example: for user "bob" with ID 7, drafts/bob becomes drafts/7, then drafts/7/bob
			// becomes drafts/7/7.
			success &= rename (outputDirPath + "drafts"  + File.separator + userID + File.separator + name,
							   outputDirPath + "drafts"  + File.separator + userID + File.separator + userID);
			// Example: users/bob.prop becomes users/7.prop.
			success &= rename (outputDirPath + "users"   + File.separator + name + ".prop",
			                   outputDirPath + "users"   + File.separator + userID + ".prop");
		}
		Debug.err.println();
		// Elapsed milliseconds divided by 1000.0 gives seconds with a fraction, e.g. 1500 ms
		// prints as 1.5s.
		Debug.err.println ("Done " + (System.currentTimeMillis() - startTime) / 1000.0 + "s." );
		Debug.err.println();

		return success;
	}

	private static final boolean rename (String oldPath,String newPath) 
	{
		File f1 = new File(oldPath), 
		     f2 = new File(newPath);
		// A missing source counts as success, so running the migration twice does not report
		// failure for files already moved.
		if ( f1.exists() )
		{
			try {
				boolean s = JavaFileUtil.move(f1, f2);
				Debug.err.println(" * " + oldPath);
				Debug.err.println(" > " + newPath +  (s?"":"  [error]"));
				return s;
			} catch (IOException | SecurityException e) {
				Debug.logSevere(e, "Failed to rename " + f1 + " => " + f2);
				return false;
			}
		}
		Debug.err.println(" - ("+f1+" not present)");
		return true;
	}
	
	@Override
	public final void debugLogOnExit() {
		dbfile.debugJournalLogOpenFds();
	}
	
	@Override
	public final int getOpenJournalDbDrivers() {
		return dbfile.getOpenJournalDriverFdCount();
	}

	/**
	 * Create the first user in response to initializing a brand new journal from a JournalCreationRecord.
	 * @param journalCreationRecord
	 * @param adminRecord
	 * @throws IOException 
	 */
	@Override
	public final void createFirstUser(JournalCreationRecord journalCreationRecord, AdminRecord adminRecord) throws IOException {
		// The first user is built from the creation record's named user, using its stored ID and
		// name.
		NewUserRecord firstUser = journalCreationRecord.firstNamedUser;
		TsiDbFileUserData userData = 
				TsiDbFileUserData.createInstanceForNewJournal(
						firstUser.newUser.id, 
						firstUser.newUser.name, 
						this);		
		userData.applyChanges(firstUser, adminRecord);
	}

	@Override
	public final long getJournalByteSize() {
		try {
			// The size is taken from the path built by the shared driver, so it reflects the
			// database file behind tsiDb.iodriver.
			File journalFile = new File(tsiDb.iodriver.construct_dbpath("Journal", ".db"));
			return journalFile.length();
		} catch (IOException | SecurityException e) {
			return 0L;
		}
	}

}
