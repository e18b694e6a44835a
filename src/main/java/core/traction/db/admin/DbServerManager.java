/*
 * Gives server administration for the database-backed journal: an event manager for server-change
 * listeners and a check of whether server properties may be written. The write check asks the
 * repository query manager whether the journal accepts writes and reuses that answer for up to 60
 * seconds.
 */
package core.traction.db.admin;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import core.traction.db.DbEngine;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.ServerManager;
import core.traction.journal.admin.event.AbstractServerEventManager;
import core.traction.journal.admin.event.ServerEventManager;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import tsi.admin.StandardAdminEventListeners;

/**
 * This class handles administrative access to the server.
 */
public class DbServerManager implements ServerManager<RepositoryManager> {
    
    /**
     * Each call returns a new instance with its own event manager and its own write-check cache.
     */
    public static final DbServerManager createInstance(DbJournalInfo journalInfo) {
        return new DbServerManager();
    }
    
    private final AbstractServerEventManager<RepositoryManager> events;
    
    // caches the database write check for 60 seconds
    private final Supplier<Boolean> canWriteDbSupplier =
            Suppliers.memoizeWithExpiration(this::canWriteDb, 60, TimeUnit.SECONDS);

    private DbServerManager() {
        events = new AbstractServerEventManager();
    }
    
    @Override
    public final ServerEventManager<RepositoryManager> events() {
        return events;
    }

    @Override
    public final boolean canWriteServerProperties() {
        // A change in write access can take up to 60 seconds to show here.
        return canWriteDbSupplier.get();
    }

    @Override
    public final void initStandardServerChangeListener( 
            Set<String> propertyNames) {
        // The same standard listener is attached for every name in the given set.
        events().addServerChangeListener(propertyNames, StandardAdminEventListeners.getServerChangeListener());
    }
    
    private final Boolean canWriteDb()
    {
        return DbEngine.getRepositoryQueryManager().canWriteToJournal();
    }
}
