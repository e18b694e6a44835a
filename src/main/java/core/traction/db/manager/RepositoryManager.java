/*
 * Wraps one JPA persistence unit for a journal database: it builds an EntityManagerFactory lazily
 * from the JDBC property map, keeps one shared EntityManager and one current transaction, and
 * hands itself to the domain managers returned by the getXManager methods, which do their work
 * through it. Clients call startTransaction, then storeObject, updateObject or removeObject (each
 * starts a transaction if none is active), and finish with commitTransaction or cancelTransaction.
 * A commit refreshes the objects queued by refreshObjectOnCommit and then notifies the registered
 * listeners. Besides JPA, it opens plain JDBC connections, reads the database clock through a
 * pooled session connection, and runs schema checks through DBVerify. close rolls back any open
 * transaction before closing the EntityManager and the factory.
 */
package core.traction.db.manager;

import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.util.TestResultHandler;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaJournal;
import core.traction.db.jpa.JpaServer;
import core.traction.db.util.DBConnectionException;
import core.traction.db.util.DBConnectionProps;
import core.traction.db.util.DBConstants;
import core.traction.db.util.DBNoAccessDBARegistryException;
import core.traction.db.util.DBNoSchemaInstalledException;
import core.traction.db.util.DBTractionOracleLicenseMismatchException;
import core.traction.db.util.DBVerify;
import core.traction.db.util.DBWrongSchemaVersionException;
import core.traction.journal.JournalDriver;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.internal.databaseaccess.Accessor;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.sessions.server.ServerSession;

import tsi.config.JournalConfig;

public class RepositoryManager implements Closeable, JournalDriver {
    /**
     * Only setEmfProps assigns this map, and the JDBC URL, user, password and driver accessors
     * read and write it; it is separate from jdbcProps, which builds the factory.
     */
    private Map<String,String> emfProps;
    /**
     * Fixed at construction and passed unchanged to Persistence.createEntityManagerFactory,
     * getConnection and DBVerify.
     */
    private final Map<String,String> jdbcProps;

    /**
     * Native probe query that returns one row from dual, used by isConnectionActiveSQL to force a
     * real round trip.
     */
    private static String CHECK_SQL = "select 'x' from dual";
    /**
     * Native query for the database server's current timestamp, read by getSystemDate.
     */
    private static String GET_DATE  = "select systimestamp from dual";

    /**
     * Changing the unit name only affects factories created later, because getEntityManagerFactory
     * keeps reusing an open factory.
     */
    private String puName = DBConstants.DEFAULT_JPA_PU_VAL;
    private EntityManagerFactory emf;
    /**
     * Single EntityManager shared by every manager created from this instance; getNewEntityManager
     * overwrites it.
     */
    private EntityManager em;

    /**
     * Non-null means a transaction object was obtained, not that it is active; commitTransaction
     * and cancelTransaction set it back to null.
     */
    private EntityTransaction currentTransaction;
    private TransactionEventManager listeners = null;

    /**
     * Objects queued by refreshObjectOnCommit, refreshed after the next successful commit and then
     * dropped as a batch.
     */
    private ArrayList<Object> refreshOnCommit;

    /**
     * All createInstance overloads end in the private constructor; this one takes the journal's
     * config, and the config overload turns it into connection properties through
     * DBConnectionProps.
     */
    public static final RepositoryManager createInstance(DbJournalInfo jinfo) {
        return createInstance(jinfo.getJournalConfig());
    }

    public static final RepositoryManager createInstance(JournalConfig<DbJournalInfo> cfg) {
        return new RepositoryManager(DBConnectionProps.getConnectionProperties(cfg));
    }

    public static final RepositoryManager createInstance(Map<String,String> props) {
        return new RepositoryManager(props);
    }

    private RepositoryManager(Map<String,String> props) {
        jdbcProps = props;
    }

    /**
     * Creates the factory on first use and recreates it when it has been closed, for example after
     * close().
     */
    protected EntityManagerFactory getEntityManagerFactory() {
        if (emf == null || !emf.isOpen()) {
            emf = Persistence.createEntityManagerFactory(puName, jdbcProps);
        }
        return emf;
    }

    /**
     * Closes the current EntityManager first, so its managed objects become detached;
     * currentTransaction is not cleared and still refers to the old manager's transaction.
     */
    public void resetEntityManager() {
        if (em != null) {
            em.close();
            em = null;
        }
        Debug.jpa.println("Resetting EntityManager");
        em = getNewEntityManager();
        em.setFlushMode(FlushModeType.COMMIT);
    }

    /**
     * Returns the shared EntityManager and creates one when it is missing or closed; if creation
     * throws DatabaseException, the error code is printed and callers receive null.
     */
    public EntityManager getEntityManager() {
        try {
            // The null test must come first because isConnectionActive dereferences em without
            // checking.
            if (em==null || !em.isOpen() || !isConnectionActive())  {
                em = getNewEntityManager();
                // Set the flush mode to COMMIT so that FlushModeType in JPQL code is ignored.
                em.setFlushMode(FlushModeType.COMMIT);
            }

        } catch (DatabaseException ex) {
            System.err.println("Database Error: "+ex.getDatabaseErrorCode());
            return null;
        }
        return em;
    }

    /**
     * Checks only whether em is open, with no database round trip; em must already be set.
     */
    public boolean isConnectionActive() {
        return em.isOpen();
    }

    /**
     * Unlike isConnectionActive, this runs CHECK_SQL on the server; any exception is logged and
     * reported as false. em must already be set.
     */
    public boolean isConnectionActiveSQL() {
        try {
            em.createNativeQuery(CHECK_SQL).getSingleResult();
            return true;
        } catch (Exception ex) {
            Debug.err.println("isConnectionActive() Caught exception: "+ex.getMessage());
            return false;
        }
    }

    /**
     * Stores the new manager in the em field as well as returning it, so later getEntityManager
     * calls use it; the previous manager is not closed here.
     */
    public EntityManager getNewEntityManager() {
        EntityManager newem = null;
        EntityManagerFactory myemf = getEntityManagerFactory();
        if (myemf == null) {
            System.err.println("Could not create entityManagerFactory");
            return null;
        }
        newem = myemf.createEntityManager();
        assert newem != null;
        em = newem;
        return em;
    }

    /**
     * Always builds a fresh factory from puName and jdbcProps, even when none existed; the em
     * field still holds any manager from the old factory.
     */
    public void resetEMF() {
        if (emf != null) {
            emf.close();
        }
        emf = Persistence.createEntityManagerFactory(puName, jdbcProps);
    }

    /**
     * Each getter builds a new manager around this instance, so all of them share the same
     * EntityManager and transaction state.
     */
    public PermissionManager getPermissionManager() {
        return new PermissionManager(this);
    }

    public VersionManager getVersionManager() {
        return new VersionManager(this);
    }

    public ReferenceManager getReferenceManager() {
        return new ReferenceManager(this);
    }

    public ObjectManager getObjectManager() {
        return new ObjectManager(this);
    }

    public ProjectManager getProjectManager() {
        return new ProjectManager(this);
    }

    public EntryManager getEntryManager() {
        return new EntryManager(this);
    }

    public AttachmentManager getAttachmentManager() {
        return new AttachmentManager(this);
    }

    public PropertyManager getPropertyManager() {
        return new PropertyManager(this);
    }

    public UserManager getUserManager() {
        return new UserManager(this);
    }

    public IdManager getIdManager() {
        return new IdManager(this);
    }

    public QueryManager getQueryManager() {
        return new QueryManager(this);
    }

    public NameManager getNameManager() {
        return new NameManager(this);
    }

    /**
     * Obtains the transaction object lazily but does not begin it; startTransaction checks
     * isActive before beginning.
     */
    public javax.persistence.EntityTransaction getCurrentTransaction() {
        if (currentTransaction == null) {
            EntityManager myem = getEntityManager();
            currentTransaction = myem.getTransaction();
        }
        return currentTransaction;
    }

    public boolean hasCurrentTransaction() {
        return currentTransaction != null;
    }

    /**
     * The listener registry is created on first add and is notified with COMMIT or ROLLBACK.
     */
    public void addTransactionListener (TransactionListener l) {
        if (listeners == null) {
            listeners = new TransactionEventManager();
        }
        listeners.add(l);
    }

    public void removeTransactionListener (TransactionListener l) {
        if (listeners != null)
            listeners.remove(l);
    }

    /**
     * These JDBC accessors go through emfProps, so setEmfProps must be called first or they throw
     * NullPointerException.
     */
    public String getJdbcUrl() {
        return emfProps.get(DBConstants.JPA_URL_PROP);
    }

    public void setJdbcUrl(String jdbcUrl) {
        emfProps.put(DBConstants.JPA_URL_PROP, jdbcUrl);
    }

    public String getJdbcUser() {
        return emfProps.get(DBConstants.JPA_USER_PROP);
    }

    public void setJdbcUser(String user) {
        emfProps.put(DBConstants.JPA_USER_PROP, user);
    }

    public String getJdbcPassword() {
        return emfProps.get(DBConstants.JPA_PASSWORD_PROP);
    }

    public void setJdbcPassword(String password) {
        emfProps.put(DBConstants.JPA_PASSWORD_PROP, password);

    }

    public String getJdbcDriver() {
        return emfProps.get(DBConstants.JPA_DRIVER_PROP);
    }

    public void setJdbcDriver(String driver) {
        emfProps.put(DBConstants.JPA_DRIVER_PROP, driver);
    }

    public Map<String,String> getEmfProps() {
        return emfProps;
    }

    /**
     * Read-only view of the constructor map, so callers cannot change the settings used to build
     * the factory.
     */
    public Map<String,String> getJdbcProps() {
        // TODO verify that it's not too horrible accessing
        // the connection properties of a journal directly
        return Collections.unmodifiableMap(jdbcProps);
    }

    public void setEmfProps(Map<String,String> props) {
        emfProps = props;
    }

    public String getPuName() {
        return puName;
    }

    public void setPuName(String puName) {
        this.puName = puName;
    }

    /**
     * Get the journal for this server with the specified id.
     * @param journalID the id of the journal to be retrieved
     * @return the journal with the specified id
     */
    public JpaJournal getJournal (String journalID) {
        // Looks up by objectId; when nothing matches, it falls back to getOnlyJournal and returns
        // whatever journal exists.
        String oql = "Select J from JpaJournal J where J.objectId = :journalId";
        Query query = getEntityManager().createQuery(oql);
        query.setParameter("journalId", journalID);
        try {
            return (JpaJournal)query.getSingleResult();
        }
        catch (NoResultException ex) {
            // Return the journal on the server.
            // There should only be one!
            return getOnlyJournal();
        }
    }

    /**
     * Get the only journal on the server.
     * @return the journal on the server
     */
    public JpaJournal getOnlyJournal() {
        String oql = "Select J from JpaJournal as J";
        Query query = getEntityManager().createQuery(oql);

        try {
            // NoResultException becomes null, but with more than one journal getSingleResult
            // throws NonUniqueResultException, which propagates.
            return (JpaJournal)query.getSingleResult();
        }
        catch (NoResultException ex) {
            ex.printStackTrace(Debug.jpa);
            return null;
        }
    }

    /**
     * Explicit start transaction call made by clients.
     */
    public void startTransaction() {
        // A repeated call while a transaction is active only logs, so storeObject, updateObject
        // and removeObject join a transaction the client already started.
        if (currentTransaction!=null && currentTransaction.isActive()) {
            Debug.jpa.println("Call to startTransaction after a transaction was already started.");
        } else {
            currentTransaction = getEntityManager().getTransaction();
            currentTransaction.begin();
        }
    }


    /**
     * Explicit commit call made by clients.
     */
    public void commitTransaction() {
        // Acts only on an active transaction. If commit throws, the field stays set and the
        // refresh queue is kept, so cancelTransaction can still roll back.
        if (currentTransaction != null && currentTransaction.isActive()) {
            currentTransaction.commit();
            // Cleared before refreshing, so the refreshes and listener callbacks run outside the
            // finished transaction and a listener can start a new one.
            currentTransaction = null;

            if (refreshOnCommit != null) {
                for (Object t : refreshOnCommit) {
                    refreshObject(t);
                }
                refreshOnCommit = null;
            }

            if (listeners != null) {
                listeners.notify(this, TransactionResult.COMMIT);
            }
        }
    }

    /**
     * Explicit cancel transaction call made by clients.
     */
    public void cancelTransaction() {
        // Also runs for a transaction that was obtained but never begun; the rollback exception is
        // logged and swallowed, so the state is still cleared and listeners still get ROLLBACK.
        if (currentTransaction != null) {
            try {
                currentTransaction.rollback();
            }
            catch (Exception e) {
                Debug.logWarning(Debug.jpa, e, "There was a problem while attempting to roll back transaction in cancelTransaction");
            }
            currentTransaction = null;

            if (listeners != null) {
                listeners.notify(this, TransactionResult.ROLLBACK);
            }
        }

    }

    /**
     * The object is persisted inside the current transaction and is written to the database only
     * when commitTransaction runs.
     */
    public <T> void storeObject(T obj) {
        startTransaction();
        getEntityManager().persist(obj);
    }

    /**
     * If the object is not already managed return a new object that is managed
     * by the EntityManager that contains the value of the object obj.
     * @param obj the object to merge
     * @return an entity that is managed by the EntityManager,
     * which contains the serialized information contained in @param obj
     */
    public <T> T mergeObject(T obj) {
        // merge returns a managed copy and leaves obj detached, so callers must use the returned
        // value; no transaction is started here.
        if (!getEntityManager().contains(obj)) {
            return getEntityManager().merge(obj);
        }
        return obj;
    }

    // TODO This need to be reviewed for objects that had previously been
    // attached and the store method still won't work.
    // TODO Is it save to combine these two methods?
    public <T> T updateObject(T obj) {
        // Merges a detached object first so that persist receives the managed instance; the caller
        // should keep the returned object.
        startTransaction();
        T newobj = null;
        if (!getEntityManager().contains(obj)) {
            newobj = getEntityManager().merge(obj);
        } else {
            newobj = obj;
        }
        getEntityManager().persist(newobj);
        return newobj;
    }

    /**
     * Only objects already managed by the current em are refreshed; new or detached ones are
     * skipped without error.
     */
    public <T> void refreshObject(T obj) {
        if (em!=null && em.contains(obj))
            getEntityManager().refresh(obj);
    }

    /**
     * Duplicates by equals are skipped, so each queued object is refreshed once per commit.
     */
    public <T> void refreshObjectOnCommit(T obj) {
        if (refreshOnCommit == null) {
            refreshOnCommit = new ArrayList<Object>();
        }
        if (!refreshOnCommit.contains(obj)) {
            refreshOnCommit.add(obj);
        }
    }

    /**
     * JPA remove needs a managed entity, so a detached object should go through mergeObject first.
     */
    public <T> void removeObject(T obj) {
        startTransaction();
        getEntityManager().remove(obj);
    }

    /**
     * Get the server with the specified id.
     * @param serverID the id of the server to be retrieved
     * @return the server with the specified id
     */
    public JpaServer getServer (String serverID) {
        // If no server matches the id, the first server is returned; setMaxResults(1) keeps
        // getSingleResult from failing when there are several servers, and null is returned only
        // when there are none.
        String oql = "Select S from JpaServer S where S.objectId = :serverId";
        Query query = getEntityManager().createQuery(oql);
        query.setParameter("serverId", serverID);
        try {
            return (JpaServer)query.getSingleResult();
        }
        catch (NoResultException ex) {
            // Just get the first sever!
            oql = "Select S from JpaServer as S";
            query = getEntityManager().createQuery(oql);
            query.setMaxResults(1);
            try {
                return (JpaServer)query.getSingleResult();
            }
            catch (NoResultException e) {
                return null;
            }
        }
    }

    public LabelManager getLabelManager() {
        return new LabelManager(this);
    }

    /**
     * This method is to be used by other managers that wish to
     * check to see whether the journal associated with a manager
     * has been closed or whether that journal may be written to.
     * @return true if not closed
     */
    public boolean canWriteToJournal() {
        // Because getEntityManager recreates a closed manager, this reports whether a usable
        // manager could be obtained.
        return getEntityManager().isOpen();
    }

    @Override
    public void close() {
        // The rollback runs before em is closed, so listeners get ROLLBACK and no transaction
        // stays open on a closed manager.
        if (em != null) {
            cancelTransaction();
            em.close();
            em = null;
        }
        if (emf != null && emf.isOpen()) {
            emf.close();
        }
    }

    /**
     * Opens a separate JDBC connection outside JPA, using the eclipselink.jdbc.* keys of
     * jdbcProps; the caller owns it and must close it. It returns null when the driver class is
     * missing or a SQLException occurs.
     */
    public Connection getConnection () {
        String driver = jdbcProps.get("eclipselink.jdbc.driver");
        String url = jdbcProps.get("eclipselink.jdbc.url");
        String username = jdbcProps.get("eclipselink.jdbc.user");
        String password = jdbcProps.get("eclipselink.jdbc.password");
        Connection conn = null;
        try {
            try {
                Class.forName (driver);
                Debug.err.println("RepositoryManager.getConnection: "+driver+" loaded. ");
            }
            catch (java.lang.ClassNotFoundException e) {
                Debug.err.print("ClassNotFoundException: ");
                return null;
            }

            // Credentials are passed only when both user and password are present; otherwise the
            // URL alone is used.
            if ((username != null) && (password != null)) {
                conn = DriverManager.getConnection(url, username, password);
            }
            else {
                conn = DriverManager.getConnection(url);
            }
            Debug.err.println("Connected to database "+url);
        }
        catch (SQLException ex) {
            Debug.err.println("Caught SQLException: "+ex.getMessage());
        }
        return conn;
    }

    public void flush() {
        getEntityManager().flush();
    }

    public Date getSystemDate()
    {
        // Borrows a connection from the read pool of the session behind em, which requires em to
        // be an EntityManagerImpl.
        ServerSession session = ((EntityManagerImpl)getEntityManager()).getServerSession();
        Accessor accessor = session.getReadConnectionPool().acquireConnection();
        // Paired with decrementCallCount and releaseConnection in the finally block, so the
        // accessor goes back to the pool even when the query fails.
        accessor.incrementCallCount(session);	// Increment the call count.
        Connection conn = accessor.getConnection();
        Statement stmt = null;
        ResultSet rs = null;
        Timestamp date;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(GET_DATE);
            rs.next();
            date = rs.getTimestamp(1);
        }
        catch (SQLException e) {
            // On SQLException the local machine's clock is returned instead; the finally block
            // still releases the pooled connection first.
            Debug.logError(e, "getSystemDate could not access database (returning new Date)");
            return new java.util.Date();
        }
        finally {
            JdbcUtil.closeResultSet(rs);
            JdbcUtil.closeStatement(stmt);
            rs = null;
            stmt = null;
            accessor.decrementCallCount();
            session.getReadConnectionPool().releaseConnection(accessor);
        }

        return date;
    }

    public String getPersistenceUnitName() {
        return puName;
    }
    public void setPersistenceUnitName(String puName) {
        this.puName = puName;
    }
    /**
     * Defaults to -1; it is only stored and returned, and nothing in this class reads it.
     */
    private int commit_interval = -1;

    public void setCommitInterval (int commit_interval) {
        this.commit_interval = commit_interval ;
    }

    public int getCommitInterval () {
        return commit_interval ;
    }

    /**
     * Runs DBVerify on jdbcProps and reports to handler: onSuccess, or onFailure with the
     * exception after logging a message for the specific check that failed. The license-mismatch
     * exception produces neither callback.
     */
    public void verify(TestResultHandler handler) {
        DBVerify dbver = new DBVerify(jdbcProps);
        try {
            dbver.verify();
            handler.onSuccess();
        } catch (DBConnectionException ex) {
            Debug.err.println("Could not establish database connection");
            handler.onFailure(ex);
        } catch (DBNoSchemaInstalledException ex) {
            Debug.err.println("No Traction schema installed in target db");
            handler.onFailure(ex);
        } catch (DBWrongSchemaVersionException ex) {
            Debug.err.println("Traction schema version does not match current server runtime");
            handler.onFailure(ex);
        } catch (DBNoAccessDBARegistryException ex) {
            Debug.err.println("Traction user must have SELECT access on dba_registry view.");
            handler.onFailure(ex);
        } catch (DBTractionOracleLicenseMismatchException ex) {
        } catch (Exception ex) {
            Debug.err.println("Unexpected Exception attempting to verify connection to db journal "+
            ex.getClass().getName()+" - "+ex.getMessage());
            handler.onFailure(ex);
        }
    }

    /**
     * Runs worker in one transaction. On success, commit clears currentTransaction, so the cancel
     * in finally does nothing. If worker or commit throws, cancel rolls back and notifies ROLLBACK
     * before the exception propagates. If a transaction was already active, worker joins it and
     * this commit ends it.
     */
    public final void doSingleTransactionOperation(Runnable worker) {
        try {
            startTransaction();
            worker.run();
            commitTransaction();
        } finally {
            cancelTransaction();
        }
    }
}
