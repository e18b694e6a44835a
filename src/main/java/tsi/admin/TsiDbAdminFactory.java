/*
 * Builds and holds one set of admin managers for a single TSIDB journal and hands each out through
 * the AdminFactory getters. The constructor builds the journal, project, user, ACL and
 * profile-picture managers from the same journal info, while the label, ID-collection and server
 * managers take none. Static helpers resolve the journal currently reported by ServerAdmin, not
 * the one this factory was built for. Cache housekeeping works on both the shared data-service
 * singletons and the data services of this factory's own user and project managers.
 */
package tsi.admin;

import com.bralatix.sdk.util.cache.GuavaCacheStats;

import core.traction.journal.admin.AdminFactory;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.LocalServerDataService;

import java.io.File;

import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbUser;
import tsi.atom.data.TsiDbJournalDataService;
import tsi.atom.data.TsiDbProjectDataService;
import tsi.file.FileIdCollectionManager;
import tsi.file.FileProfilePictureManager;

/**
 * Supply all of the admin classes pertaining to one instance of the "running"
 * TSIDB.
 *
 */
public final class TsiDbAdminFactory implements AdminFactory<NoDbManager,TsiDbUser,TsiDbProject,TsiDbLabelName,TsiDbJournalInfo> {

	/**
	 * Create the admin factory for the given journal.
	 * 
	 * @param con the journal info the managers are created for
	 * @return a new admin factory
	 */
	public static final TsiDbAdminFactory createInstance(TsiDbJournalInfo con) {
		return new TsiDbAdminFactory(con);
	}
	
	/**
	 * Narrows the server's current journal info to the TSIDB type. Any other kind, and also null
	 * because instanceof is false for null, raises IllegalStateException instead of returning
	 * null.
	 */
	public static final TsiDbJournalInfo getCurrentTsiDbJournalInfo() {
		JournalInfo<?> info = ServerAdmin.getJournalInfo();
		if ( info instanceof TsiDbJournalInfo) {
			return (TsiDbJournalInfo)info;
		}
		throw new IllegalStateException("The current journal is not a TSIDB journal.");
	}

	/**
	 * The path is resolved again on every call from the journal ServerAdmin currently reports, so
	 * it always lands in a "newprofiles" folder under that journal's directory.
	 */
	public static final File getTemporaryUserProfilesDirectory() {
		return new File(getJournalDirectory(), "newprofiles");
	}
	private static final File getJournalDirectory() {
		return getCurrentTsiDbJournalInfo().getDirectory();
	}
	
	TsiDbAdminFactory(TsiDbJournalInfo con) {
		this.journalManager = TsiDbJournalManager.createInstance(con);
		this.projectManager = TsiDbProjectManager.createInstance(con);		
		this.userManager = TsiDbUserManager.createInstance(con);
		this.labelManager = new TsiDbLabelManager();
		this.aclManager = TsiDbAclManager.createInstance(con);
		this.idCollectionManager = new FileIdCollectionManager();
		// The con::atoms method reference keeps the journal info bound, so the picture manager
		// calls atoms() on it each time it needs atoms rather than receiving one result fetched
		// here.
		this.profilePictureManager = FileProfilePictureManager.createInstance(con.getUsersDirectory(), con::atoms);
	}
	
	/**
	 * This is the only manager set by a field initializer. It takes no journal info and exists
	 * before the constructor body runs.
	 */
	private final TsiDbServerManager serverManager = new TsiDbServerManager();
	private final TsiDbJournalManager journalManager;
	private final TsiDbProjectManager projectManager;
	private final TsiDbUserManager userManager;
	private final TsiDbLabelManager labelManager;
	private final TsiDbAclManager aclManager;
	private final FileIdCollectionManager idCollectionManager;
	private final FileProfilePictureManager<TsiDbUser> profilePictureManager;
	

	//  (non-Javadoc)
	// @see core.traction.journal.admin.AdminFactory#getUserManager()
	//
	@Override
	public final TsiDbUserManager getUserManager() {
		return userManager;
	}

	//  (non-Javadoc)
	// @see core.traction.journal.admin.AdminFactory#getProjectManager()
	//
	@Override
	public final TsiDbProjectManager getProjectManager() {
		return projectManager;
	}

	//  (non-Javadoc)
	// @see core.traction.journal.admin.AdminFactory#getLabelManager()
	//
	@Override
	public final TsiDbLabelManager getLabelManager() {
		return labelManager;
	}

	//  (non-Javadoc)
	// @see core.traction.journal.admin.AdminFactory#getJournalManager()
	//
	@Override
	public final TsiDbJournalManager getJournalManager() {
		return journalManager;
	}

	//  (non-Javadoc)
	// @see core.traction.journal.admin.AdminFactory#getServerManager()
	//
	@Override
	public final TsiDbServerManager getServerManager() {
		return serverManager;
	}
	
	@Override
	public final FileProfilePictureManager<TsiDbUser> getProfilePictureManager() {
		return profilePictureManager;
	}

	@Override
	public final TsiDbAclManager getAclManager() {
		return aclManager;
	}
	
	@Override
	public final FileIdCollectionManager getIdCollectionManager() {
		return idCollectionManager;
	}

	@Override
	public final void registerDataCacheStats() {		
		// Each registration names a stats provider, the "settingsData" group, a short key and a
		// description. The user and project providers come from this factory's own managers.
		GuavaCacheStats.register(
				TsiDbJournalDataService.getInstance().getCacheStatsProvider(), 
				"settingsData", "journal", "Journal data from db.properties / journaled properties");
		GuavaCacheStats.register(
				getUserManager().getUserDataService().getCacheStatsProvider(),
				"settingsData", "user", "User data (files on disk)");
		GuavaCacheStats.register(
				getProjectManager().getProjectDataService().getCacheStatsProvider(),
				"settingsData", "project", "Project data (journaled)");	
	}
		
	
	@Override
	public final void clearDataCaches() {
		// refresh all data
		TsiDbJournalDataService.getInstance().clearCache();		
		// The local server data service is cleared as well, even though this factory does not hold
		// it.
		LocalServerDataService.getInstance().clearCache();
		getUserManager().getUserDataService().clearCache();
		getProjectManager().getProjectDataService().clearCache();
		
		//
		//  Initialise or re-initialise any "singletons" that we generate or populate from data.
		//

		TsiDbManager.initServerData();
		// This runs last so the journal info reacts only after every cache has been emptied and
		// the server data has been re-initialized from fresh reads.
		getCurrentTsiDbJournalInfo().onClearDataCache();
	}

}
