/*
 * Builds JDBC connection settings for a journal database from property sources, then turns them
 * into live connections, JPA property maps and setup checks. Static loaders read a URL, user and
 * password from a "jdbc" configuration namespace or from a flat property source, and hand them to
 * the private constructor. readConnectionProperties instead copies raw keys into a map, falling
 * back to an embedded Derby URL under the "curdb" directory. Instances open connections through
 * DriverManager and write themselves out through saveRawProperties. They also check a target
 * database for a chosen action, either through DBVerify (testJournal) or by counting Slide tables
 * directly (testSlide).
 */
package core.traction.db.sdk;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.db.AbstractJdbcParameters;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaJournal;
import core.traction.db.util.DBConnectionException;
import core.traction.db.util.DBConstants;
import core.traction.db.util.DBVerify;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.config.JournalConfig;

public final class DbJournalJdbcParameters extends AbstractJdbcParameters {
    /**
     * Action names read by testJournal and testSlide. testJournal treats all three as
     * fresh-install actions that need an empty database, while testSlide treats only create and
     * importrecords that way.
     */
    public static final String ACTION_CREATE = "create";
    public static final String ACTION_REBUILD = "rebuild";
    public static final String ACTION_IMPORT_FROM_RECORDS = "importrecords";
    
    /**
     * Number of names in the IN list of SLIDE_SQL_CHECK_EXISTS. slideSchemaExists reports a schema
     * only when the count matches exactly, so finding 14 of the 15 tables counts as no schema.
     */
    private static final int SLIDE_EXPECTED_TABLE_COUNT = 15;
    /**
     * Counts the listed tables in the Oracle dictionary view user_tables, which holds only tables
     * owned by the connected user.
     */
    private static final String SLIDE_SQL_CHECK_EXISTS = "SELECT count(table_name) from user_tables where table_name in"
            + " ('URI','OBJECT','BINDING','PARENT_BINDING','LINKS','LOCKS','BRANCH','LABEL','VERSION',"
            + "'VERSION_HISTORY','VERSION_PREDS','VERSION_LABELS','VERSION_CONTENT','PROPERTIES',"
            + "'PERMISSIONS')";

    /**
     * Derives an embedded Derby URL from the "curdb" directory after making it canonical. For
     * example, curdb "/data/db" on a Unix host gives "jdbc:derby:/data/db/javadb_jpa;create=true".
     * Returns null when curdb is unset or its canonical path cannot be resolved.
     */
    public static String getDefaultJpaUrl(GetProperty connectionPropSource) {
        String defaultConnectionURL = null;

        String dbPath = SimpleProperties.loadString(connectionPropSource, "curdb");
        if (dbPath != null) {
            try {
                dbPath = new File(dbPath).getCanonicalPath();
            } catch (IOException ioe) {
                dbPath = null;
            }
        }

        if (dbPath != null) {
            defaultConnectionURL = "jdbc:derby:" + dbPath + File.separator + "javadb_jpa;create=true";
        }
        return defaultConnectionURL;
    }

    /**
     * Copies an instance's settings into a fresh map, using the same keys that saveRawProperties
     * writes.
     */
    public static HashMap<String, String> getConnectionProperties(DbJournalJdbcParameters params) {
        Objects.requireNonNull(params, "parameters");
        final HashMap<String, String> props = new HashMap<>();
        params.saveRawProperties(SimpleProperties.asPutProperty(props));
        return props;
    }

    /**
     * Returns null, not an empty map, when the source is null.
     */
    public static HashMap<String, String> getConnectionProperties(GetProperty connectionPropSource) {
        HashMap<String, String> props = null;
        if (connectionPropSource != null) {
            props = new HashMap<>();
            readConnectionProperties(connectionPropSource, props);
        }
        return props;
    }

    private static final void readConnectionProperties(GetProperty connectionPropSource,
            HashMap<? super String, ? super String> props) {
        props.put(DBConstants.JPA_DRIVER_PROP,
                SimpleProperties.loadString(connectionPropSource, "jdbc_driver"));

        // The default covers a missing key, and the blank check below also replaces an empty or
        // whitespace value. Either fallback is still null when getDefaultJpaUrl finds no curdb.
        String url = SimpleProperties.loadString(connectionPropSource, "jdbc_url",
                getDefaultJpaUrl(connectionPropSource));
        if (StringUtils.isBlank(url)) {
            url = getDefaultJpaUrl(connectionPropSource);
        }
        props.put(DBConstants.JPA_URL_PROP, url);

        final String username = SimpleProperties.loadString(connectionPropSource, "jdbc_user", "");
        if (username != null) {
            props.put(DBConstants.JPA_USER_PROP, username);
        }

        // The password is read as plain text first; the license-encrypted form is looked up only
        // when that read yields null.
        String password = SimpleProperties.loadString(connectionPropSource, "jdbc_password", "");
        if (password == null) {
            password = SimpleProperties.loadLicenseEncrypted(connectionPropSource, "jdbc_password", "");
        }

        if (password != null) {
            props.put(DBConstants.JPA_PASSWORD_PROP, password);
        }
    }

    /**
     * Reads the "url", "user" or "username", and "password" keys from the config's "jdbc"
     * namespace.
     */
    public static final DbJournalJdbcParameters loadInstance(JournalConfig<DbJournalInfo> config) {
        Objects.requireNonNull(config, "journal config");
        return loadJdbcInstance(config.getConfiguration().getNamespace("jdbc"));
    }

    public static final DbJournalJdbcParameters loadJdbcInstance(GetProperty props) {
        Objects.requireNonNull(props, "properties");
        // getFirstProperty takes whichever of user or username it finds first, in array order. The
        // password is always read through loadLicenseEncrypted.
        return new DbJournalJdbcParameters(
            props.getProperty("url"),
            props.getFirstProperty(new String[]{"user", "username"}),
            SimpleProperties.loadLicenseEncrypted(props, "password"));
    }

    /**
     * Same as loadJdbcInstance, except the URL comes from the JPA URL key, the key that
     * saveRawProperties writes.
     */
    public static final DbJournalJdbcParameters loadInstance(GetProperty props) {
        Objects.requireNonNull(props, "properties");
        return new DbJournalJdbcParameters(
            props.getProperty(DBConstants.JPA_URL_PROP),
            props.getFirstProperty(new String[]{"user", "username"}),
            SimpleProperties.loadLicenseEncrypted(props, "password"));
    }

    public static final DbJournalJdbcParameters processForm(GetProperty form, GetPutProperty store) {
        throw new NotQuiteImplementedException();
    }

    public static void modifyScope(Scope scope, GetProperty store) {
        throw new NotQuiteImplementedException();
    }

    /**** instance ****/
    private DbJournalJdbcParameters(final String url, final String user, final String password) {
        super(JdbcUtil.JDBC_TYPE_ORACLE, url, user, password); // TODO Check how to pass in the type
    }

    /**
     * Credentials go to DriverManager only when both user and password are non-null. If either is
     * missing, the URL alone is used, so any credentials must then be part of the URL.
     */
    public final Connection getConnection() throws SQLException {
        final Class<?> driverType = type.getDriverClass();
        Debug.err.println("RepositoryManager.getConnection: " + driverType.getName() + " loaded. ");

        final Connection conn;
        if (user != null && password != null) {
            conn = DriverManager.getConnection(url, user, password);
        } else {
            conn = DriverManager.getConnection(url);
        }
        Debug.journal.println("Connected to database ", url);
        return conn;
    }

    /**
     * Returns a connection with auto-commit off, which the caller owns and must release. If
     * switching auto-commit off fails, the connection is released before the exception is
     * rethrown, so it does not leak.
     */
    public final Connection getConnectionForTest() throws SQLException {
        final Connection conn = getConnection();
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            JdbcUtil.releaseConnection(conn);
            throw e;
        }
        return conn;
    }

    /**
     * Writes the driver class spec, URL, user and password under the JPA keys.
     * getConnectionProperties and asJpaPropertiesMap both go through here, so all three produce
     * the same key set.
     */
    public final void saveRawProperties(PutProperty props) {
        SimpleProperties.saveString(props, DBConstants.JPA_DRIVER_PROP, getType().getDriverClassSpec());
        SimpleProperties.saveString(props, DBConstants.JPA_URL_PROP, url);
        SimpleProperties.saveString(props, DBConstants.JPA_USER_PROP, user);
        SimpleProperties.saveString(props, DBConstants.JPA_PASSWORD_PROP, password);
    }

    public final Map<String, String> asJpaPropertiesMap() {
        // LinkedHashMap keeps the write order: driver, URL, user, password.
        final Map<String, String> props = new LinkedHashMap<>();
        saveRawProperties(SimpleProperties.asPutProperty(props));
        return props;
    }
    
    /**
     * Checks that the database suits the requested action. create, importrecords and rebuild need
     * a working connection and no installed schema, and return null. Any other action, null
     * included, needs an existing schema and returns the journal from DBVerify. A
     * DBConnectionException from DBVerify is turned into a ConfigurationException carrying the
     * user name or the cause's message.
     */
    public final JpaJournal testJournal(String actionType) {
        DBVerify verify = new DBVerify(this);

        Debug.log.println("Testing connection for '" + actionType + "' action.");
        if (ACTION_CREATE.equals(actionType) 
            || ACTION_IMPORT_FROM_RECORDS.equals(actionType) 
            || ACTION_REBUILD.equals(actionType)) {
            
            try {
                if (!verify.checkDBConnection()) {
                    throw new ConfigurationException("Could not connect to database with username " + getUser());
                }
                if (verify.schemaExists()) {
                    throw new ConfigurationException("A Schema is already installed.");
                }
                return null;
            } catch (DBConnectionException ex) {
                throw new ConfigurationException("Could not connect to database with username: "
                        + getUser());
            }
        } else {
            try {
                if (!verify.checkDBConnection()) {
                    throw new ConfigurationException("Could not connect to database with username " + getUser());
                }
                if (!verify.schemaExists()) {
                    throw new ConfigurationException("No Traction schema installed at: " + getUrl()
                            + ", for user " + getUser());
                }
                return verify.getJournal();
            } catch (DBConnectionException ex) {
                throw new ConfigurationException("Connection to database failed: " + ex.getMessage()
                        + "Unable to verify schema existence.");    
            }
        }
    }

    /**
     * Checks the connection first through DBVerify. After that, create and importrecords need the
     * Slide tables to be absent, while every other action, rebuild included, needs them present.
     */
    public final void testSlide(String actionType) {
        DBVerify verify = new DBVerify(this);
        try {
            if (!verify.checkDBConnection()) {
                throw new ConfigurationException("Could not connect to database with username: "
                        + getUser());
            }
        } catch (DBConnectionException ex) {
            throw new ConfigurationException("Could not connect to database with username: "
                    + getUser());
        }

        if (ACTION_CREATE.equals(actionType) || ACTION_IMPORT_FROM_RECORDS.equals(actionType)) {
            if (slideSchemaExists()) {
                throw new ConfigurationException("Slide schema already exists for these connection properties.");
            }
        } else {
            if (!slideSchemaExists()) {
                throw new ConfigurationException("Slide schema does not exist for these connection properties.");
            }
        }
    }

    /**
     * Opens a test connection, runs the table count and returns true only for a count of exactly
     * SLIDE_EXPECTED_TABLE_COUNT. An empty result or any SQLException yields false, which
     * testSlide reads as the schema being absent.
     */
    private final boolean slideSchemaExists() {
        Statement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = getConnectionForTest();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(SLIDE_SQL_CHECK_EXISTS);
            if (!rs.next()) {
                return false;
            }
            final int count = rs.getInt(1);
            if (count != SLIDE_EXPECTED_TABLE_COUNT) {
                return false;
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes the result set, statement and connection on every path, including the early
            // returns.
            JdbcUtil.closeResultSet(rs);
            JdbcUtil.closeStatement(stmt);
            JdbcUtil.releaseConnection(conn);
        }
    }
}
