/*
 * Builds the atom cache for the database-backed journal: createInstance makes one loader factory
 * from the atom source and shares it between the project and user caches, then passes those and
 * the journal's admin to the base cache.
 */
package tsi.atom;

import tsi.admin.NoDbManager;
import tsi.admin.TsiDbAdminFactory;
import tsi.cache.AtomCache;
import tsi.cache.MultiCacheLoaderFactory;

public final class TsiDbAtomCache
extends AtomCache<NoDbManager,TsiDbProject,TsiDbUser,TsiDbLabelName>
{
  /**
   * Constructs a Cache instance with loaders attached.
   */
  public static final TsiDbAtomCache createInstance(DirectTsiDbAtomFactory source)
  {
    MultiCacheLoaderFactory<TsiDbProject,TsiDbUser,TsiDbLabelName> loaders =
                           new MultiCacheLoaderFactory<>(source);
    return new TsiDbAtomCache(source.getJournalInfo().admin(),
        new TsiDbProjectCache(loaders), new TsiDbUserCache(loaders));
  }

  /**
   * Private so that instances come only from createInstance, which wires in the shared loaders.
   */
  private TsiDbAtomCache(
      TsiDbAdminFactory admin,
      TsiDbProjectCache projects, 
      TsiDbUserCache users)
  {
    super(admin, projects, users, null);
  }

}
