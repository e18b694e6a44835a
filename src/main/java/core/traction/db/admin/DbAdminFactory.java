/*
 * Creates a factory whose six per-area managers are built once in the constructor from one journal
 * info. Every getter call returns the same instance. The ACL and ID collection managers are not
 * kept in fields; each call fetches them from their own getInstance. Cache handling is split:
 * stats are registered for one cache, while clearing reaches four.
 */
package core.traction.db.admin;

import com.bralatix.sdk.util.cache.GuavaCacheStats;

import core.traction.db.admin.acl.DbAclManager;
import core.traction.db.atom.DbLabelName;
import core.traction.db.atom.DbProject;
import core.traction.db.atom.DbUser;
import core.traction.db.atom.data.DbJournalDataService;
import core.traction.db.atom.data.DbServerDataService;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.AdminFactory;
import core.traction.journal.admin.acl.AclManager;

/**
 * Builds one manager per area, all bound to the same journal; the ACL and ID collection managers
 * are shared singletons.
 */
public class DbAdminFactory implements AdminFactory<RepositoryManager, DbUser, DbProject, DbLabelName, DbJournalInfo> {

    private final DbUserManager users;
    private final DbProjectManager projects;
    private final DbLabelManager labels;
    private final DbJournalManager journal;
    private final DbServerManager server;
    private final DbProfilePictureManager profilePics;

    public static final DbAdminFactory createInstance(final DbJournalInfo journalInfo) {
        return new DbAdminFactory(journalInfo);
    }

    /**
     * Every manager is created eagerly here, so if any createInstance call throws, construction
     * fails and no factory is returned.
     */
    private DbAdminFactory(final DbJournalInfo journalInfo) {
        this.users = DbUserManager.createInstance(journalInfo);
        this.projects = DbProjectManager.createInstance(journalInfo);
        this.labels = DbLabelManager.createInstance(journalInfo);
        this.journal = DbJournalManager.createInstance(journalInfo);
        this.server = DbServerManager.createInstance(journalInfo);
        this.profilePics = DbProfilePictureManager.createInstance(journalInfo);
    }
    
    @Override
    public final DbUserManager getUserManager() {
        return this.users;
    }
    
    @Override
    public final DbProjectManager getProjectManager() {
        return this.projects;
    }
    
    @Override
    public final DbLabelManager getLabelManager() {
        return this.labels;
    }
    
    @Override
    public final DbJournalManager getJournalManager() {
        return this.journal;
    }
    
    @Override
    public final DbServerManager getServerManager() {
        return this.server;
    }

    @Override
    public final DbProfilePictureManager getProfilePictureManager() {
        return this.profilePics;
    }

    /**
     * Nothing is cached; each call asks DbAclManager for its shared instance.
     */
    public final AclManager getAclManager() {
        return DbAclManager.getInstance();
    }

    @Override
    public final DbIdCollectionManager getIdCollectionManager() {
        return DbIdCollectionManager.getInstance();
    }

    /**
     * Only the journal data cache is registered for stats, though clearDataCaches clears more.
     */
    public final void registerDataCacheStats() {
        // The stats provider comes from the instance returned by
        // DbJournalDataService.getInstance(), so stats reflect that one shared cache rather than a
        // copy per factory.
        GuavaCacheStats.register(
                DbJournalDataService.getInstance().getCacheStatsProvider(), "settingsData", "journal",
                "Journal data from db.properties / journaled properties");

    }

    /**
     * The journal and server data caches are reached through their service instances, while the
     * user and project caches go through this factory's own managers. The label, journal, server
     * and profile picture managers' caches are not touched.
     */
    public final void clearDataCaches() {
        DbJournalDataService.getInstance().clearCache();
        DbServerDataService.getInstance().clearCache();
        users.getUserDataService().clearCache();
        projects.getProjectDataService().clearCache();
    }
}
