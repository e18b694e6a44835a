/*
 * Stand-in for the patched Slide JDBCStore this program was built against (stock slide-stores 2.1 has no
 * static defaults). It takes the place of the jar's class: a Slide RDBMS store whose connection settings,
 * when the Slide domain gives none, are the defaults the program sets from the journal configuration
 * (core.traction.db.admin.DbJournalInfo.setSlideConnectionParameters). The SQL work is Slide's own
 * (AbstractRDBMSStore and its adapter); this class only opens the JDBC connections.
 */
package org.apache.slide.store.impl.rdbms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

import org.apache.slide.common.NamespaceAccessToken;
import org.apache.slide.common.ServiceInitializationFailedException;
import org.apache.slide.common.ServiceParameterErrorException;
import org.apache.slide.common.ServiceParameterMissingException;

public class JDBCStore extends AbstractRDBMSStore {

    private static volatile String defUrl;
    private static volatile String defUser;
    private static volatile String defPassword;

    public static void setDefUrl(String url) {
        defUrl = url;
    }

    public static void setDefUser(String user) {
        defUser = user;
    }

    public static void setDefPassword(String password) {
        defPassword = password;
    }

    protected String driver;
    protected String url;
    protected String user;
    protected String password;

    @Override
    public void setParameters(Hashtable parameters) throws ServiceParameterErrorException, ServiceParameterMissingException {
        super.setParameters(parameters);
        driver = (String) parameters.get("driver");
        url = parameterOrDefault(parameters, "url", defUrl);
        user = parameterOrDefault(parameters, "user", defUser);
        password = parameterOrDefault(parameters, "password", defPassword);
        if (url == null) {
            throw new ServiceParameterMissingException(this, "url");
        }
    }

    private static String parameterOrDefault(Hashtable parameters, String name, String defaultValue) {
        Object value = parameters.get(name);
        return value == null ? defaultValue : value.toString();
    }

    @Override
    public synchronized void initialize(NamespaceAccessToken token) throws ServiceInitializationFailedException {
        super.initialize(token);
        if (driver != null) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                throw new ServiceInitializationFailedException(this, e);
            }
        }
    }

    @Override
    protected Connection getNewConnection() throws SQLException {
        Connection connection = user == null
            ? DriverManager.getConnection(url)
            : DriverManager.getConnection(url, user, password);
        if (connection.getAutoCommit()) {
            connection.setAutoCommit(false);
        }
        return connection;
    }

    /** All branches of one global transaction share this store's connection. */
    @Override
    protected boolean includeBranchInXid() {
        return false;
    }
}
