package core.traction.sdk.db;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.db.AbstractJdbcParameters;
import com.bralatix.sdk.db.JdbcType;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple JDBC connection parameters determined by one of the following:
 * <ul>
 * <li>JDBC driver class and URL
 * <li>JDBC connection type, JDBC URL and optional credentials
 * <li>Property namespace with <code>driver</code> and <code>url</code> attributes
 * </ul>
 *
 * <p>
 * Instances are only constructed via the static methods.
 */
public final class SimpleJdbcParameters extends AbstractJdbcParameters {

    /**
     * Create a new JDBC parameters.
     *
     * @param driver JDBC driver class
     * @param url JDBC connection URL
     * @param user dropped for drivers that don't take in credentials
     * @param password dropped for drivers that don't take in credentials
     *
     * @return parameters for the specified driver and connection URL, or <code>null</code> if
     *         <code>driver</code> or <code>url</code> is <code>null</code> or the driver is not
     *         recognized. Missing required credentials are only logged as a warning.
     */
    public static final SimpleJdbcParameters createInstance(
            String driver, String url, String user, String password) {
        return createInstance(driver, url, user, password, false);
    }

    /**
     * The credential-free type and URL form. It is used for types that don't support credentials,
     * so none are carried.
     */
    static final SimpleJdbcParameters createInstance(
            JdbcType type, String url) {
        return new SimpleJdbcParameters(type, url, null, null);
    }

    /**
     * The URL is fully formatted from the params up front. Credentials are kept without any
     * supports or requires check.
     */
    static final SimpleJdbcParameters createInstance(
            JdbcType type, Object[] urlFormatParams, String user, String password) {
        return new SimpleJdbcParameters(type, type.getJdbcUrl(urlFormatParams), user, password);
    }

    /**
     * The URL is null. Callers must supply one before a connection can be opened.
     */
    static final SimpleJdbcParameters createIncompleteInstance(JdbcType type) {
        return new SimpleJdbcParameters(type, null, null, null);
    }

    static final SimpleJdbcParameters createInstance(
            JdbcType type, String url, String user, String password) {
        return new SimpleJdbcParameters(type, url, user, password);
    }

    /**
     * When required is false, every missing or unknown input returns null instead of throwing. The
     * only exception is missing required credentials, which are logged so a stored but incomplete
     * config still loads.
     */
    private static final SimpleJdbcParameters createInstance(
            String driver, String url, String user, String password, boolean required) {
        if (driver == null) {
            if (required) {
                throw new ConfigurationException("Missing JDBC driver class.");
            }
        } else if (url == null) {
            if (required) {
                throw new ConfigurationException("Missing JDBC connection URL.");
            }
        } else {
            final JdbcType type = JdbcUtil.jdbcDriver2type(driver);
            if (type == null) {
                if (required) {
                    throw new ConfigurationException(
                            "Can\'t determine the JDBC connection type for driver '" + driver + "'.");
                }
            } else {
                // This check runs before the supports branch, so a type that requires credentials
                // still gets them passed through when present.
                if (type.requiresCredentials()
                        && (StringUtils.isBlank(user) || password == null)) {
                    final ConfigurationException ce = new ConfigurationException(
                            type + " JDBC connection require credentials.");
                    if (required) {
                        throw ce;
                    } else {
                        Debug.logWarning(Debug.jdbc, ce,
                                "These JDBC connection settings are not likely to work");
                    }
                }
                if (type.supportsCredentials()) {
                    return new SimpleJdbcParameters(type, url, user, password);
                } else {
                    return new SimpleJdbcParameters(type, url, null, null);
                }
            }
        }
        return null;
    }

    /**
     * Load parameters from the <code>driver</code>, <code>url</code>, user and
     * <code>password</code> properties. Invalid settings don't throw; <code>null</code> is
     * returned when the driver, URL or connection type is missing.
     *
     * @param properties namespace with the JDBC properties
     *
     * @return Loaded properties, or <code>null</code>
     */
    public static final SimpleJdbcParameters loadInstanceForDriver(GetProperty properties) {
        return loadInstance(properties, false);
    }

    public static final SimpleJdbcParameters loadRequiredInstanceForDriver(GetProperty properties) {
        return loadInstance(properties, true);
    }

    public static final SimpleJdbcParameters processForm(GetProperty jdbcExtFormNs, GetPutProperty jdbcExtStoreNs) {
        return processForm(jdbcExtFormNs, jdbcExtStoreNs, null);
    }

    /**
     * Process the jdbc_ext properties form.
     *
     * @param jdbcExtFormNs jdbc_ext properties from a form
     * @param jdbcExtStoreNs locally stored jdbc_ext properties
     * @param getDefault for forms that make it possible set the <code>use_default</code>
     *                   property rather than a specific type
     *
     * @return loaded properties with local properties set in {@code jdbcExtStoreNs}
     */
    public static final SimpleJdbcParameters processForm(GetProperty jdbcExtFormNs,
            GetPutProperty jdbcExtStoreNs,
            Supplier<SimpleJdbcParameters> getDefault) {
        final JdbcType type = JdbcUtil.name2jdbcType(jdbcExtFormNs.getProperty("type"));
        if (type == null) {
            // use_default only counts when the caller supplies a default; otherwise a missing type
            // always throws.
            if (getDefault != null
                    && SimpleProperties.loadBoolean(jdbcExtFormNs, "use_default")) {
                jdbcExtStoreNs.clearLocalProperties();
                return getDefault.get();
            }
            throw new ConfigurationException("A JDBC type is required.");
        }
        type.processForm(jdbcExtFormNs, jdbcExtStoreNs);
        // Not required, so an unusable saved form yields null rather than an exception.
        return loadInstance(jdbcExtStoreNs.toReadOnly(), false);
    }

    private static final SimpleJdbcParameters loadInstance(GetProperty props, boolean required) {
        return createInstance(
                props.getProperty("driver"),
                props.getProperty("url"),
                props.getFirstProperty("user", "username"),
                SimpleProperties.loadLicenseEncrypted(props, "password"),
                required);
    }

    private SimpleJdbcParameters(JdbcType type, String url, String user, String password) {
        super(type, url, user, password);
    }

    @Override
    public final Connection getConnection() throws SQLException {
        // The retry policy is left to the connection factory. This method adds no retries of its
        // own.
        return DbConnectionFactory.instance().getConnectionWithRetries(this);
    }
}
