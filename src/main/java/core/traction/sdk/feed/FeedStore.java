/*
 * Keeps feed state and records of already-submitted feed entries in two JDBC tables, for Derby or
 * Oracle. createStore sets the connection parameters and then runs init, which counts the two
 * tables and builds them when the count is not exactly two. Each database method opens its own
 * connection with auto-commit turned off, commits on success and releases the connection in
 * finally. Most SQL failures are logged and turned into null or -1 results, but wasSubmitted
 * throws instead. loadFeed(String) takes its FeedHandle from the owner, so setOwner must be called
 * before that overload is used.
 */
package core.traction.sdk.feed;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.db.JdbcParameters;
import com.bralatix.sdk.db.JdbcType;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.feed.input.FeedEntry;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.TractionId_;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * This feed store is directly using JDBC, for Derby and Oracle.
 *
 * @see FeedProcessor
 */
public class  FeedStore
{

    /**
     * Source of every connection; its type name also picks the Derby or Oracle SQL, so it must be
     * set before init runs.
     */
    private JdbcParameters jdbc;
    /**
     * Only read by loadFeed(String), which asks it for the handle to attach to a loaded feed.
     */
    private FeedProcessor owner;

    /**
     * Helper to construct the store.
     */
    public static FeedStore createStore(JdbcParameters jdbc)
    {
        FeedStore the = new FeedStore();
        the.setJdbc(jdbc);
        // Runs after setJdbc because init asserts jdbc is non-null and needs it for the table
        // check.
        the.init();
        return the;
    }

    /**
     * Number of tables the check queries must count for the store to be seen as already built.
     */
    private static final int tableCount = 2;

    /**
     * feed_id is the primary key, so saveFeed deletes any existing row before it inserts, rather
     * than updating.
     */
    private static final String FEED_STATE_DML = "create table tsi_feed ( "
        + "feed_id varchar(4000) primary key, "
        + "current_feed clob, "
        + "last_update timestamp,  "
        + "last_error varchar(4000) )";

    private static final String FEED_SUBMITTED_DERBY = "create table tsi_feed_submitted "
        + "( entry_guid varchar(4000) primary key, "
        + "feed_id varchar(4000), "
        + "entry_fqid bigint, "
        + "entry_date timestamp "
        + ") ";

    /**
     * Same layout as the Derby table except that entry_fqid uses Oracle's number type instead of
     * bigint.
     */
    private static final String FEED_SUBMITTED_ORACLE = "create table tsi_feed_submitted "
        + "( entry_guid varchar(4000) primary key, "
        + "feed_id varchar(4000), "
        + "entry_fqid number, "
        + "entry_date timestamp "
        + ") ";

    private static final String INSERT_FEED = "insert into tsi_feed(feed_id,current_feed,last_update,last_error) values(?,?,?,?) ";

    private static final String INSERT_SUBMITTED = "insert into tsi_feed_submitted(entry_guid,feed_id,entry_fqid,entry_date) values(?,?,?,?) ";

    /**
     * The names are uppercase because both Oracle and Derby store unquoted table names in
     * uppercase in their dictionaries.
     */
    private static final String CHECK_TABLES_ORACLE = "select count(*) "
        + "from user_tables where table_name in ('TSI_FEED','TSI_FEED_SUBMITTED') ";

    private static final String CHECK_TABLES_DERBY = "select count(*) "
        + "from sys.systables where tablename in ('TSI_FEED','TSI_FEED_SUBMITTED') ";

    private static final String DROP_FEED_STATE = "drop table tsi_feed";
    private static final String DROP_FEED_SUBMITTED = "drop table tsi_feed_submitted";
    private static final String LOAD_FEED = "select feed_id,current_feed,last_update,last_error "
        + "from tsi_feed where feed_id = ? ";

    private static final String DELETE_FEED = "delete from tsi_feed where feed_id = ?";

    private static final String CHECK_SUBMITTED = "select 1 from tsi_feed_submitted where entry_guid = ? ";

    private static final String GET_SUBMITTED_FQID = "select entry_fqid from tsi_feed_submitted where entry_guid = ? ";

    /**
     * Strings are cut to 1000 characters even though the columns are declared varchar(4000).
     */
    private static final int MAX_VARCHAR_INDEXABLE_COL_SIZE = 1000;

    private static final int MAX_VARCHAR_COL_SIZE = 1000;

    /** Returns simple cut to the indexable column size, or null if simple is null */
    private static final String maxIndexableVarCharSize(String simple)
    {
        // Null passes through so that setString stores SQL NULL. A 1500-character guid is cut to
        // its first 1000 characters, so two guids that match in their first 1000 characters become
        // the same key.
        if (simple == null) {
            return simple;
        } else if (simple.length() > MAX_VARCHAR_INDEXABLE_COL_SIZE) {
            return simple.substring(0, MAX_VARCHAR_INDEXABLE_COL_SIZE);
        } else {
            return simple;
        }
    }

    /** Returns simple cut to the column size, or null if simple is null */
    private static final String maxVarCharSize(String simple)
    {
        if (simple == null) {
            return simple;
        } else if (simple.length() > MAX_VARCHAR_COL_SIZE) {
            return simple.substring(0, MAX_VARCHAR_COL_SIZE);
        } else {
            return simple;
        }
    }


    private void init()
    {
        assert (jdbc != null);

        Connection conn = null;
        try {
            // This connection stays open during the check; tablesExist and createFeedTables open
            // their own, and this one is rolled back and released in finally.
            conn = getConnection();
            if (!tablesExist()) {
                createFeedTables();
            }
        } catch (SQLException e) {
            // An SQLException here can only come from getConnection or createFeedTables, since
            // tablesExist already wraps its own failures.
            throw new ConfigurationException("Could not init() FeedSQLStore with connection: " + jdbc);
        } finally {
            JdbcUtil.rollbackAndReleaseConnection(conn);
        }
    }

    private boolean tablesExist()
    {
        final String sql = checkTableString();
        Statement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                final int count = rs.getInt(1);

                // A count of 0 means a fresh database. A count of 1 also returns false, so
                // createFeedTables drops and rebuilds both tables and the one that existed loses
                // its rows.
                switch (count) {
                    case 0:
                        return false;
                    case tableCount:
                        return true;
                    default:
                         // something is really weird
                        Debug.feed.println("Something weird - wrong number of tables for feed: " + count + ", should be: "
                            + tableCount);
                        return false;
                }

            } else {
                // count(*) always yields one row, so this branch only guards against a driver that
                // returns none.
                throw new ConfigurationException("tablesExist returned no results");
            }
        } catch (SQLException ex) {
            JdbcUtil.logError(ex, "There was a problem checking for the existence of the feed store tables", sql);
            throw new ConfigurationException("Could not check for the feed store tables with connection: " + jdbc);
        } finally {
            // in case of errors, clean up
            JdbcUtil.closeResultSet(rs);
            JdbcUtil.closeStatement(stmt);
            JdbcUtil.releaseConnection(conn);
        }
    }

    private String checkTableString()
    {
        final JdbcType type = jdbc.getType();
        // Only these three type names are accepted; any other throws IllegalArgumentException,
        // which is not an SQLException, so it leaves init and createStore uncaught.
        switch (type.getName()) {
            case "derby_local":
            case "derby_network":
                return CHECK_TABLES_DERBY;
            case "derby_oracle":
                return CHECK_TABLES_ORACLE;
            default:
                // Something's really wrong - we don't support anything else.
                throw new IllegalArgumentException("Unsupported type " + type + ".");
        }
    }

    private String submittedTable()
    {
        final JdbcType type = jdbc.getType();
        switch (type.getName()) {
            case "derby_local":
            case "derby_network":
                return FEED_SUBMITTED_DERBY;
            case "derby_oracle":
                return FEED_SUBMITTED_ORACLE;
            default:
                // Something's really wrong - we don't support anything else.
                throw new IllegalArgumentException("Unsupported type " + type + ".");
        }
    }

    public void saveFeed(Feed_ feed)
    {
        PreparedStatement pstmt = null;
        PreparedStatement dstmt = null;
        Connection conn = null;

        try {
            conn = getConnection();

            // The delete and the insert share one transaction, which is committed only after the
            // insert succeeds.
            final String id = feed.getId();
            // delete any feeds which have the same id
            dstmt = conn.prepareStatement(DELETE_FEED);
            dstmt.setString(1, id);
            try {
                int res = dstmt.executeUpdate();
                Debug.feed.println("Deleting feed " + id + " result: " + res);
            } catch (SQLException e) {
                // A failed delete is logged and the insert is still tried; if the old row
                // survived, the primary key makes the insert fail, and that failure is logged
                // below.
                Debug.logError(e, "Failed to delete feed " + id);
            }

            pstmt = conn.prepareStatement(INSERT_FEED);

            pstmt.setString(1, feed.getId());
            pstmt.setString(2, feed.getFeedDefinition());

            // last_update is always the time of this save, not a value taken from the feed.
            Date update = new Date();
            Timestamp date = new Timestamp(update.getTime());
            pstmt.setTimestamp(3, date);

            // The error text is cut to 1000 characters to fit the column limit used here.
            pstmt.setString(4, maxVarCharSize(feed.getLastError()));

            pstmt.executeUpdate();
            conn.commit();
        } catch (SQLException ex) {
            Debug.log.println("[WARNING] Failed to persist feed data:");
            ex.printStackTrace(Debug.log);
            return;
        } finally {
            JdbcUtil.closeStatement(pstmt);
            JdbcUtil.closeStatement(dstmt);
            JdbcUtil.releaseConnection(conn);
        }
    }

    public void saveSubmitted(FeedEntryRecord_ record)
    {
        PreparedStatement pstmt = null;
        Connection conn = null;

        try {
            conn = getConnection();

            pstmt = conn.prepareStatement(INSERT_SUBMITTED);

            pstmt.setString(1, maxIndexableVarCharSize(record.guid));
            pstmt.setString(2, maxIndexableVarCharSize(record.feedId));
            pstmt.setLong(3, record.fqid);
            // Entries with no date of their own are stored with the current time.
            Date date = record.feedEntryDate != null ? record.feedEntryDate : new Date();

            Timestamp sdate = new Timestamp(date.getTime());
            pstmt.setTimestamp(4, sdate);

            pstmt.executeUpdate();
            conn.commit();
        } catch (SQLException ex) {
            Debug.log.println("[WARNING] Failed to persist feed item to entry ID mapping:");
            ex.printStackTrace(Debug.log);
            return;
        } finally {
            JdbcUtil.closeStatement(pstmt);
            JdbcUtil.releaseConnection(conn);
        }
    }

    public Feed_ loadFeed(String id)
    {
        // Uses the owner's handle, so setOwner must have been called before this overload is used.
        return loadFeed(id, owner.getHandle());
    }

    public Feed_ loadFeed(String id, FeedHandle ref)
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn = null;

        try {
            conn = getConnection();

            pstmt = conn.prepareStatement(LOAD_FEED);
            pstmt.setString(1, id);
            rs = pstmt.executeQuery();
            // feed_id is the primary key, so at most one row matches. A null last_update comes
            // back as a null date.
            if (rs.next()) {
                String def = rs.getString(2);
                java.util.Date last = rs.getTimestamp(3);
                String lastError = rs.getString(4);

                Feed_ feed = new Feed_(ref, def, last);
                feed.setLastError(lastError);
                return feed;
            } else {
                // Null is returned both when no row exists and when the query fails, so callers
                // cannot tell the two apart.
                return null;
            }
        } catch (SQLException ex) {
            Debug.log.println("[WARNING] Failed to load feed ID " + id + ":");
            ex.printStackTrace(Debug.log);
            return null;
        } finally {
            JdbcUtil.closeResultSet(rs);
            JdbcUtil.closeStatement(pstmt);
            JdbcUtil.releaseConnection(conn);
        }
    }

    public boolean wasSubmitted(FeedEntry entry)
    {
        return wasSubmitted(entry.getId());
    }

    /**
     * Looks the guid up after the same 1000-character cut that saveSubmitted applies, so a long
     * guid is found under the key it was stored with.
     */
    public boolean wasSubmitted(String guid)
    {
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(CHECK_SUBMITTED);
            pstmt.setString(1, maxIndexableVarCharSize(guid));
            rs = pstmt.executeQuery();
            // Any SQL error is thrown, so a failed lookup never reads as "not submitted".
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException ex) {
            Debug.feed.println("wasSubmitted caught exception: ", ex.getMessage());
            throw new IllegalStateException("Could not check whether entry " + guid + " was submitted", ex);
        } finally {
            JdbcUtil.closeStatement(pstmt);
            JdbcUtil.releaseConnection(conn);
        }
    }

    public long getSubmittedFqid(FeedEntry_ entry)
    {
        return getSubmittedFqid(entry.getGUID());
    }

    public long getSubmittedFqid(String guid)
    {
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(GET_SUBMITTED_FQID);
            pstmt.setString(1, maxIndexableVarCharSize(guid));
            rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                // -1 means either that the guid was never recorded or that the lookup failed.
                return -1;
            }
        } catch (SQLException ex) {
            Debug.log.println("[WARNING] Failed to retrieve entry ID for GUID " + guid + ":");
            ex.printStackTrace(Debug.log);
            return -1;
        } finally {
            JdbcUtil.closeStatement(pstmt);
            JdbcUtil.releaseConnection(conn);
        }
    }

    /**
     * Each table is dropped before it is created, and a failed drop is ignored so that a first run
     * on an empty database goes on to the create.
     */
    private void createFeedTables() throws SQLException
    {
        Statement stmt = null;
        Connection conn = null;
        try {
            conn = getConnection();
            stmt = conn.createStatement();

            // Drop old table if it's there
            try {
                stmt.executeUpdate(DROP_FEED_STATE);
                Debug.log.println("Dropped feed state tables.");
            } catch (SQLException e) {
                // probably doesn't exist - nothing to do about it
            }

            // create the feed table
            stmt.executeUpdate(FEED_STATE_DML);

            // Drop if it's there
            try {
                stmt.executeUpdate(DROP_FEED_SUBMITTED);
                Debug.log.println("Dropped feed submission tables.");
            } catch (SQLException e) {
                // probably doesn't exist - nothing to do about it
            }

            // now create the submitted table
            stmt.executeUpdate(submittedTable());

            // A single commit covers both creates, once both tables exist.
            conn.commit();
        } finally {
            JdbcUtil.closeStatement(stmt);
            JdbcUtil.releaseConnection(conn);
        }
    }

    private void setJdbc(JdbcParameters jdbc)
    {
        this.jdbc = jdbc;
    }

    public void setSubmitted(FeedEntry_ cur, TractionId_ newId)
    {
        // The record is built from the entry and its new id, then inserted; recording the same
        // guid a second time breaks the primary key, and saveSubmitted logs that failure.
        final FeedEntryRecord_ rec = FeedEntryRecord_.create(cur, newId);
        saveSubmitted(rec);
    }

    private Connection getConnection() throws SQLException
    {
        // Auto-commit is off so that each method decides when to commit; a failure while setting
        // it releases the connection before the exception is rethrown.
        final Connection conn = jdbc.getConnection();
        try {
            conn.setAutoCommit(false);
            return conn;
        } catch (SQLException e) {
            JdbcUtil.releaseConnection(conn);
            throw e;
        }
    }

    /**
     * Links the store to the processor whose handle loadFeed(String) uses.
     */
    protected void setOwner(FeedProcessor owner) {
        this.owner = owner;
    }

    protected FeedProcessor getOwner() {
        return owner;
    }
}
