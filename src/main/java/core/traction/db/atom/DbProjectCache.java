/*
 * Caches DbProject instances and evicts one whenever its properties, active state or name change,
 * or it is deleted. The change listener does not evict at once. It registers an
 * ExpireProjectListener with the event's database manager. That listener expires the project only
 * when the transaction reports COMMIT, so a rolled-back change leaves the cached project in place.
 */
package core.traction.db.atom;

import core.traction.db.manager.RepositoryManager;
import core.traction.db.manager.TransactionEvent;
import core.traction.db.manager.TransactionListener;
import core.traction.db.manager.TransactionResult;
import core.traction.journal.admin.event.ProjectActiveChangeEvent;
import core.traction.journal.admin.event.ProjectChangeListener;
import core.traction.journal.admin.event.ProjectDeleteEvent;
import core.traction.journal.admin.event.ProjectRenameEvent;
import core.traction.journal.admin.event.PropertyChangeEvent;

import tsi.cache.SimpleProjectCache;

public final class DbProjectCache extends SimpleProjectCache<RepositoryManager, DbProject> {
  
  /**
   * Each of the four handlers defers eviction to the end of the transaction that raised the event,
   * rather than expiring while the change is still uncommitted.
   */
  private final class TransactionProjectChangeListener extends StandardProjectChangeListener {

    private TransactionProjectChangeListener() {
      super();
    }
    
    @Override
    public final void propertyChanged(DbProject source, PropertyChangeEvent<RepositoryManager> e) {
      // A new listener is registered per event, so several changes in one transaction queue
      // several expiries of the same project.
      e.getDbManager().addTransactionListener(new ExpireProjectListener(source));
    }
    
    @Override
    public final void activeChanged(DbProject source, ProjectActiveChangeEvent<RepositoryManager> e) {
      e.getDbManager().addTransactionListener(new ExpireProjectListener(source));
    }
    
    @Override
    public final void nameChanged(DbProject source, ProjectRenameEvent<RepositoryManager> e) {
      e.getDbManager().addTransactionListener(new ExpireProjectListener(source));
    }

    @Override
    public final void deleted(DbProject source, ProjectDeleteEvent<RepositoryManager> e) {
      e.getDbManager().addTransactionListener(new ExpireProjectListener(source));
    }
    
  }
  
  // Expires the cached project only once the transaction has committed.
  private final class ExpireProjectListener implements TransactionListener {
    /**
     * The project captured when the change event fired, and the one to expire.
     */
    private final DbProject project;
    public ExpireProjectListener(final DbProject project) { this.project = project; }

    @Override
    public final void notify(TransactionEvent e) {
      // Any result other than COMMIT leaves the cache untouched, because the database still holds
      // the old state.
      if(e.result == TransactionResult.COMMIT) {
        DbProjectCache.this.expireProject(project);
      }
    }
    
  };

  /**
   * The loaders create projects on a cache miss, including after an expiry.
   */
  public DbProjectCache(CacheLoaderFactory<DbProject> loaders) {
    super(loaders);
  }
  
  /**
   * A new listener is made for each call, and each one expires through this cache instance.
   */
  protected final ProjectChangeListener<RepositoryManager, DbProject> getProjectChangeListener() {
    return new TransactionProjectChangeListener();
  }
  
}
