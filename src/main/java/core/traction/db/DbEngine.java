/*
 * Static entry points that tie the database layer to the journal held server-wide by ServerAdmin.
 * The current journal info is fetched from ServerAdmin on every call rather than cached.
 * Connection properties and server data are built from it. The no-argument repository-manager
 * getters resolve it and delegate to their journal-info overloads, so callers may pass a specific
 * journal or rely on the current one.
 */
package core.traction.db;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.NotQuiteImplementedException;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.atom.data.DbServerDataService;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.sdk.DbJournalJdbcParameters;
import core.traction.db.util.DBConstants;

import java.io.IOException;
import java.util.Map;

import tsi.admin.ServerAdmin;

public class DbEngine {

    public static final String getFormatVersionIdentifier() {
        return "1.0";
    }

    public static final DbJournalInfo getCurrentDbJournalInfo() {
        // The cast requires the server's journal info to be a DbJournalInfo; any other type fails
        // here with ClassCastException.
        return (DbJournalInfo) ServerAdmin.getJournalInfo();
    }

    public static final Map<String,String> getDefaultConnectionProperties() {
        // JPA properties come from the JDBC parameters in the current journal's config. The
        // session-name key is then set to "default" on the returned map, replacing any value the
        // parameters supplied for it.
        Map<String,String> p = DbJournalJdbcParameters.loadInstance(getCurrentDbJournalInfo().getJournalConfig()).asJpaPropertiesMap();
        p.put(DBConstants.JPA_SESSIONNAME_PROP, "default");
        return p;
    }

    public static final void initServerData() {
        try {
            // Server data is loaded through the data service and registered with ServerAdmin. An
            // IOException is rethrown as CannotInitializeException, which needs no throws clause
            // here and so propagates unchecked to the caller.
            ServerAdmin.setServerData(DbServerDataService.getInstance().getServerData());
        } catch (IOException e) {
            throw new CannotInitializeException(e);
        }
    }

    public static final RepositoryManager getRepositoryQueryManager() {
        // Resolves the current journal on each call, so a change in ServerAdmin's journal is seen
        // by the next lookup.
        return getRepositoryQueryManager(getCurrentDbJournalInfo());
    }

    public static final RepositoryManager getRepositoryQueryManager(DbJournalInfo journalInfo) {
        throw new NotQuiteImplementedException();
    }

    /**
     * Holds no manager state, so there is nothing to reset and repeated calls have no effect.
     */
    public static final void resetRepositoryQueryManager() {
        // no-op
    }

    public static final RepositoryManager getRepositoryTransactionManager() {
        // Same delegation as the query-manager getter, using the current journal at the time of
        // the call.
        return getRepositoryTransactionManager(getCurrentDbJournalInfo());
    }

    public static final RepositoryManager getRepositoryTransactionManager(DbJournalInfo journalInfo) {
        throw new NotQuiteImplementedException();
    }

    public static void setCurrentRepositoryManager(RepositoryManager repmgr) {
        throw new NotQuiteImplementedException();
    }

    public static void unsetCurrentRepositoryManager(RepositoryManager repmgr) {
        throw new NotQuiteImplementedException();
    }

}
