/*
 * Caches DbUser instances and evicts one when its properties, active state or name change. Each
 * handler registers an ExpireUserListener with the event's database manager. That listener expires
 * the user only if the transaction commits, so rolled-back changes keep the cached user. Creation
 * events register nothing.
 */
package core.traction.db.atom;

import core.traction.db.manager.RepositoryManager;
import core.traction.db.manager.TransactionEvent;
import core.traction.db.manager.TransactionListener;
import core.traction.db.manager.TransactionResult;
import core.traction.journal.admin.event.PropertyChangeEvent;
import core.traction.journal.admin.event.UserActiveChangeEvent;
import core.traction.journal.admin.event.UserChangeListener;
import core.traction.journal.admin.event.UserCreateEvent;
import core.traction.journal.admin.event.UserRenameEvent;

import tsi.cache.SimpleUserCache;

public final class DbUserCache extends SimpleUserCache<RepositoryManager, DbUser> {
  
  /**
   * Property, active and rename events defer eviction until the end of the transaction that raised
   * them.
   */
  private final class TransactionUserChangeListener extends StandardUserChangeListener {

    private TransactionUserChangeListener() {
      super();
    }
    
    @Override
    public final void propertyChanged(DbUser source, PropertyChangeEvent<RepositoryManager> e) {
      // One expiry listener is queued per event, so repeated changes in one transaction expire the
      // same user more than once.
      e.getDbManager().addTransactionListener(new ExpireUserListener(source));
    }
    
    @Override
    public final void activeChanged(DbUser source, UserActiveChangeEvent<RepositoryManager> e) {
      e.getDbManager().addTransactionListener(new ExpireUserListener(source));
    }
    
    @Override
    public final void nameChanged(DbUser source, UserRenameEvent<RepositoryManager> e) {
      e.getDbManager().addTransactionListener(new ExpireUserListener(source));
    }

    @Override
    public final void created(DbUser source, UserCreateEvent<RepositoryManager> e) { }


    
  }
  
  // Expires the cached user only once the transaction has committed.
  private final class ExpireUserListener implements TransactionListener {
    /**
     * The user captured when the change event fired, and the one to expire.
     */
    private final DbUser user;
    public ExpireUserListener(final DbUser user) { this.user = user; }

    @Override
    public final void notify(TransactionEvent e) {
      // Only a committed transaction expires the user, because after a rollback the cached copy
      // still matches the database.
      if(e.result == TransactionResult.COMMIT) {
        DbUserCache.this.expireUser(user);
      }
    }
    
  };

  /**
   * The loaders supply users on a cache miss, including after an expiry.
   */
  public DbUserCache(CacheLoaderFactory<DbUser> loaders) {
    super(loaders);
  }
  
  public final UserChangeListener<RepositoryManager, DbUser> getUserChangeListener() {
    // A fresh listener is made on each call, and each one expires users in this cache instance.
    return new TransactionUserChangeListener();
  }
  
}
