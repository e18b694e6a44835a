/*
 * Builds the atom cache for one journal. A single MultiCacheLoaderFactory over the direct factory
 * feeds the project, user and label-name caches. The journal's admin factory is passed to the base
 * cache along with them.
 */
package core.traction.db.atom;

import core.traction.db.admin.DbAdminFactory;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.manager.RepositoryManager;

import tsi.cache.AtomCache;
import tsi.cache.MultiCacheLoaderFactory;

public final class DbAtomCache extends AtomCache<RepositoryManager, DbProject, DbUser, DbLabelName> {

    public static final DbAtomCache createInstance(DirectDbAtomFactory source) {
        MultiCacheLoaderFactory<DbProject, DbUser, DbLabelName> loaders = new MultiCacheLoaderFactory<>(source);
        return new DbAtomCache(source.getJournalInfo().admin(), new DbProjectCache(loaders), new DbUserCache(loaders), new DbLabelNameCache(loaders));
    }

    /**
     * The constructor is private, so createInstance is the only way to build a cache, and the
     * caches always share one loader factory.
     */
    private DbAtomCache(DbAdminFactory admin, DbProjectCache projects, DbUserCache users, DbLabelNameCache labelNames) {
        super(admin, projects, users, labelNames);
    }
}
