/*
 * Persists Jetty HTTP sessions in the current journal's auxiliary database through Jetty's
 * JDBCSessionDataStore. Its Factory falls back to a NullSessionDataStore, which persists nothing,
 * when no journal is loaded. createInstance builds a DatabaseAdaptor from the journal's JDBC
 * parameters, wires it into the store and sets a 5 second save period. On initialize, an older
 * session table recognized by a ROWID column is migrated in place before the superclass creates or
 * checks the table. Extra bulk operations list all session ids and delete some or all sessions,
 * using SQL built from the schema's table and column names and a fresh connection per call.
 */
package core.traction.server.jetty;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.JdbcParameters;
import com.bralatix.sdk.db.JdbcType;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.eclipse.jetty.server.session.DatabaseAdaptor;
import org.eclipse.jetty.server.session.JDBCSessionDataStore;
import org.eclipse.jetty.server.session.NullSessionDataStore;
import org.eclipse.jetty.server.session.SessionDataStore;
import org.eclipse.jetty.server.session.SessionDataStoreFactory;
import org.eclipse.jetty.server.session.SessionHandler;

import tsi.admin.ServerAdmin;

public final class TractionSessionDataStore extends JDBCSessionDataStore {
    /**
     * Asked once per SessionHandler. Sessions go to the database only when a journal is current at
     * that moment.
     */
    public static final class Factory implements SessionDataStoreFactory {
        @Override
        public SessionDataStore getSessionDataStore(SessionHandler handler) throws Exception {
            if (ServerAdmin.hasCurrentJournal()) {
                //session data will be stored in the journal's auxiliary database
                return TractionSessionDataStore.createInstance();
            }
            else {
                //Return a non-persistent session store.
                return new NullSessionDataStore();
            }
        }
    }

    /**
     * A {@link DatabaseAdaptor} backed by the JDBC parameters of the current journal's
     * auxiliary database.
     */
    private static final class TractionDatabaseAdaptor extends DatabaseAdaptor {
        private final JdbcParameters jdbc;
        
        private static final TractionDatabaseAdaptor createInstance() throws SQLException {
            return new TractionDatabaseAdaptor(Engine.journal.getAuxiliaryJdbcVal());
        }
        
        /**
         * The adaptor still receives the driver class and URL, and setLongType gives it the
         * database's column type name for the session table's long columns.
         */
        private TractionDatabaseAdaptor(JdbcParameters jdbc) throws SQLException {
            this.jdbc = jdbc;
            
            final JdbcType type = jdbc.getType();
            //called only for its side effects; the result is not used
            type.getDriverClass();

            setDriverInfo(type.getDriverClassSpec(), jdbc.getUrl());
            
            setLongType(type.getLongColumnTypeName());
        }
        
        /**
         * Replaces the adaptor's connection source with the journal's JdbcParameters, so both the
         * Jetty superclass and this class get connections from there.
         */
        public final Connection getConnection() throws SQLException {
            return jdbc.getConnection();
        }
        
        public final JdbcType getType() {
            return jdbc.getType();
        }
    }
    
    /**
     * Requires a current journal, because the adaptor reads the journal's auxiliary JDBC value.
     * Factory calls this only when hasCurrentJournal is true.
     */
    public static final TractionSessionDataStore createInstance() throws SQLException {
        final TractionDatabaseAdaptor db = TractionDatabaseAdaptor.createInstance();
        
        final TractionSessionDataStore store = new TractionSessionDataStore(db);
        // The same adaptor is kept as tractionDb for this class's own queries and registered with
        // the superclass for Jetty's SQL.
        store.setDatabaseAdaptor(db);
        // In Jetty's terms, a session whose attributes have not changed is written back at most
        // once every 5 seconds.
        store.setSavePeriodSec(5);
        return store;
    }
    
    private final TractionDatabaseAdaptor tractionDb;
    
    private TractionSessionDataStore(TractionDatabaseAdaptor tractionDb) {
        this.tractionDb = tractionDb;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jetty.server.session.JDBCSessionDataStore#initialize()
     */
    @Override
    public void initialize() throws Exception {
        // Must come before super.initialize, which creates the table if it is absent and expects
        // the current column layout.
        migrateFromOldJettySessionsTableIfNecessary();
        
        //now we can finally initialize the session data store. this is where the session table 
        //will be created in the database if necessary.
        super.initialize();
    }

    public Collection<String> getAllKnownSessionIds() {
        final ArrayList<String> sessionIds = new ArrayList<String>();
        
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = getAllKnownSessionIdsStatement(connection)) {
                try (final ResultSet result = statement.executeQuery()) {
                    while(result.next()) {
                        // Reads the id column named by the superclass's table schema, the same
                        // name the select statement uses.
                        final String id = result.getString(_sessionTableSchema.getIdColumn());
                        sessionIds.add(id);
                    }
                }
            }
            
            return sessionIds;
        }
        catch(final SQLException e) {
            // SQL failures are rethrown unchecked here, while the delete methods wrap failures in
            // IOException.
            throw TractionRuntimeException.fromException(e);
        }
    }
    
    public int delete(final Collection<String> ids) throws IOException {
        // Null or empty input deletes nothing and returns 0 without opening a connection.
        if(CollectionsUtil.isNullOrEmpty(ids)){
            return 0;
        }
        
        final Set<String> idSet;
        // A Set is used as is. Any other collection is copied into an ImmutableSet so each id gets
        // one bind parameter; for example, [a, b, a] becomes {a, b} with two placeholders.
        if(ids instanceof Set){
            idSet = (Set<String>)ids;
        }
        else{
            //avoid duplicate id values
            idSet = ImmutableSet.copyOf(ids);
        }
        
        // A single id goes through the superclass's single-session delete, and its boolean result
        // becomes a count of 1 or 0.
        if(ids.size() == 1) {
            try {
                return delete(ids.iterator().next()) ? 1 : 0;
            }
            catch(final Exception e) {
                throw new IOException(e);
            }
        }
        
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = getDeleteSessionsStatement(connection, idSet)) {
                // Returns the driver's row count, which is lower than the number of ids when some
                // ids are not stored.
                return statement.executeUpdate();
            }
        }
        catch(final Exception e) {
            throw new IOException(e);
        }
    }
    
    /**
     * Deletes every row of the session table, whatever its context path or virtual host, and
     * returns the row count.
     */
    public int deleteAllSessions() throws IOException {
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = getDeleteAllSessionsStatement(connection)) {
                return statement.executeUpdate();
            }
        }
        catch(final Exception e) {
            throw new IOException(e);
        }
    }

    private final Connection getConnection() throws SQLException {
        return this.tractionDb.getConnection();
    }
    
    private final PreparedStatement getAllKnownSessionIdsStatement(final Connection conn) throws SQLException {
        return conn.prepareStatement(getSql_getAllKnownSessionIds());
    }

    private final PreparedStatement getDeleteAllSessionsStatement(final Connection conn) throws SQLException {
        return conn.prepareStatement(getSql_deleteAll());
    }
    
    private final PreparedStatement getDeleteSessionsStatement(final Connection conn, final Set<String> ids) throws Exception {
        final PreparedStatement stmt = conn.prepareStatement(getSql_delete(ids));
        
        // Bind indexes start at 1 and follow the set's iteration order. The number of placeholders
        // matches because getSql_delete sizes them from the same set.
        int i=1;
        for(final String id : ids) {
            stmt.setString(i, id);
            ++i;
        }
        
        return stmt;
    }
    
    private final String getSql_getAllKnownSessionIds() {
        return "select " + _sessionTableSchema.getIdColumn() + " from " + _sessionTableSchema.getTableName();
    }
    
    private final String getSql_deleteAll() {
        return "delete from " + _sessionTableSchema.getTableName();
    }
    
    /**
     * For three ids this builds "delete from <table> where <id column> in (?,?,?)".
     */
    private final String getSql_delete(final Set<String> ids) {
        final StringBuilder ret = new StringBuilder(150);
        ret.append("delete from ").append(_sessionTableSchema.getTableName());
        ret.append(" where ").append(_sessionTableSchema.getIdColumn()).append(" in (");
        //one bind parameter per id
        StringUtil.getNullSkippingJoiner(',').appendTo(ret, Collections.nCopies(ids.size(), "?"));
        ret.append(")");
        return ret.toString();
    }
    
    /**
     * Migrates an old-style sessions table, recognized by its ROWID column, to the schema
     * expected by {@link JDBCSessionDataStore}.
     */
    private final void migrateFromOldJettySessionsTableIfNecessary() throws SQLException {
        // A default SessionTableSchema supplies the table and column names that the migration
        // looks for.
        final SessionTableSchema exampleSchema = new SessionTableSchema();
        
        try (final Connection conn = getConnection()) {
            final DatabaseMetaData metaData = conn.getMetaData();
            // adaptTo lets the adaptor learn the database's identifier case, so convertIdentifier
            // returns the table name in the form the metadata lookups match.
            tractionDb.adaptTo(metaData);
            
            final String tableName = tractionDb.convertIdentifier(exampleSchema.getTableName());
            
            boolean resultSetNotEmpty = false;
            try (final ResultSet rs = metaData.getTables(null, null, tableName, null)) {
                if(rs.next()) {
                    resultSetNotEmpty = true;
                }
            }
            
            // With no session table there is nothing to migrate, and super.initialize will create
            // the table.
            if(!resultSetNotEmpty) {
                return;
            }
            
            final DatabaseMetaData md = conn.getMetaData();
            
            // The labeled block lets a found ROWID column fall through to the migration, while a
            // table without one returns early.
            columnExists: {
                //the old schema is recognized by its ROWID column
                try (final ResultSet rs = md.getColumns(null, null, tableName, "ROWID")) {
                    if(rs.next()) {
                        break columnExists;
                    }
                    
                    //else
                    return;
                }
            }
            
            migrationFromOldJettySessionsTable(conn, tableName, exampleSchema);
        }
    }
    
    private final void migrationFromOldJettySessionsTable(final Connection conn, final String tableName, final SessionTableSchema exampleSchema) throws SQLException {
        // Statements run one after another on the given connection. A failing statement throws
        // SQLException, and the later steps do not run.
        Debug.logImportantInfo("Jetty Session Schema Migration: starting.");
        
        final String sessionIdColumnName = exampleSchema.getIdColumn();
        final String contextPathColumnName = exampleSchema.getContextPathColumn();
        final String virtualHostColumnName = exampleSchema.getVirtualHostColumn();
        final String maxIntervalColumnName = exampleSchema.getMaxIntervalColumn();
        
        //must delete all rows with null session id for subsequent alter table commands to succeed
        JdbcUtil.doUpdate(conn, "delete from " + tableName + " where " + sessionIdColumnName + " is null");
        
        // Dropping ROWID is also what marks the table as migrated, so a later initialize finds no
        // ROWID and skips the migration.
        JdbcUtil.doUpdate(conn, "alter table " + tableName + " drop column ROWID cascade");
        
        //ensure column values are non-null by setting them to the empty string:
        //1. contextPath
        //2. virtualHost
        //This is required before we can do the following ALTER TABLE operations
        JdbcUtil.doUpdate(conn, "update " + tableName + " set " + contextPathColumnName + " = '' where " + contextPathColumnName + " is null");
        JdbcUtil.doUpdate(conn, "update " + tableName + " set VIRTUALHOST = '' where " + virtualHostColumnName + " is null");
        
        // These NOT NULL changes fail on rows that still hold nulls, which is why null ids were
        // deleted and the other two columns filled with empty strings above.
        JdbcUtil.doUpdate(conn, "alter table " + tableName + " alter column " + sessionIdColumnName + " not null");
        JdbcUtil.doUpdate(conn, "alter table " + tableName + " alter column " + contextPathColumnName + " not null");
        JdbcUtil.doUpdate(conn, "alter table " + tableName + " alter column " + virtualHostColumnName + " not null");

        //change seconds to milliseconds
        JdbcUtil.doUpdate(conn, "update " + tableName + " set " + maxIntervalColumnName + " = 2592000000 where " + maxIntervalColumnName + " = 2592000");
        // Only the two exact old values are converted, each multiplied by 1000; for example, 3600
        // becomes 3600000. Rows with any other max interval keep their stored number.
        JdbcUtil.doUpdate(conn, "update " + tableName + " set " + maxIntervalColumnName + " = 3600000 where " + maxIntervalColumnName + " = 3600");

        Debug.logImportantInfo("Jetty Session Schema Migration: complete.");
    }
}
