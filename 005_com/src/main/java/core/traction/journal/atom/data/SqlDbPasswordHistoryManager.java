/*
 * Keeps a per-user history of password hashes in one SQL table, using the inherited record-manager
 * helpers to install the schema and run statements. A single eager instance comes from
 * getInstance, and init must run before use so that checkAndInstallIfNecessary can consult
 * getInstallAction, getCreateMainTableSql and onMainTableCreated. Each recordNewPassword call
 * inserts a row with a new GUID. getPasswordHistory reads a user's rows newest first and filters
 * them through PasswordHistoryCallback. Clearing the history and finding the last change date both
 * key on the user id alone.
 */
package core.traction.journal.atom.data;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.db.AbstractSqlDbRecordManager;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.journal.record.PasswordField;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import tsi.atom.data.TsiDbUserData;

public final class SqlDbPasswordHistoryManager
        extends AbstractSqlDbRecordManager {

    /**
     * Built eagerly at class load; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private final static SqlDbPasswordHistoryManager instance = new SqlDbPasswordHistoryManager();

    /**
     * Latest schema version: getInstallAction maps an installed version of 0 to FRESH, 1 to
     * UPGRADE, and anything else, including 2, to NONE.
     */
    private static final int VERSION = 2;
    private static final String MAIN_TABLE_NAME = "TSI_PWHISTORY";

    /**
     * Column order matters because SQL_addPassword inserts positionally: GUID, USERID, HASH,
     * HASHVERSION, DATE must match the five argument types built in recordNewPassword.
     */
    private static final String SQL_createMainTable =
            "create table " + MAIN_TABLE_NAME + " ( "
            + "GUID            char(36)      primary key, "
            + "USERID          int           not null, "
            + "HASH            varchar(500)  not null, "
            + "HASHVERSION     int           not null, "
            + "DATE            timestamp     not null"
            + ')';

    private static final String SQL_createUserIndex =
            "create index IDX_TSI_PWHISTORY_USERID on " + MAIN_TABLE_NAME + " (USERID)";

    private static final String SQL_createUserDateIndex =
            "create index IDX_TSI_PWHISTORY_USER on " + MAIN_TABLE_NAME + " (USERID, DATE)";

    private static final String SQL_addPassword =
            "insert into " + MAIN_TABLE_NAME + " values (?, ?, ?, ?, ?)";

    /**
     * The descending DATE order is required by PasswordHistoryCallback, whose first minResults
     * rows must be the most recent ones.
     */
    private static final String SQL_getPasswordsByUser =
            "select * from " + MAIN_TABLE_NAME
            + " where USERID = ? order by DATE desc";

    private static final String SQL_clearHistory =
            "delete from " + MAIN_TABLE_NAME
            + " where USERID = ?";

    /**
     * "limit 1" keeps only the newest row; a user with no history yields no row at all.
     */
    private static final String SQL_getLastPasswordDateForUser =
            "select DATE from " + MAIN_TABLE_NAME
            + " where USERID = ? order by DATE desc limit 1";

    private static final Date getPasswordDate(Map<String, String> rowData) {
        return getPasswordDate(rowData.get("DATE"));
    }

    /**
     * A null input gives null; otherwise the text must be in the Timestamp.valueOf format
     * (yyyy-[m]m-[d]d hh:mm:ss[.f...]), or valueOf throws IllegalArgumentException.
     */
    private static final Date getPasswordDate(String dateTimeStampStr) {
        if (dateTimeStampStr == null) {
            return null;
        }
        return new Date(Timestamp.valueOf(dateTimeStampStr).getTime());
    }

    private static final PasswordField getPasswordField(Map<String, String> rowData) {
        // Integer.MIN_VALUE is passed to stringToInt as its fallback for the HASHVERSION text.
        return new PasswordField(rowData.get("HASH"),
                NativeTypeConversion.stringToInt(rowData.get("HASHVERSION"), Integer.MIN_VALUE));
    }

    /**
     * Collects the result rows passed in by doQuery; the list is read only after the query
     * finishes.
     */
    private static final class PasswordHistoryCallback implements Consumer<Map<String, String>> {

        private final List<PasswordField> list = new ArrayList<>();
        private final Date startDate;
        private final int minResults;
        private int actualResults;

        private PasswordHistoryCallback(Date startDate, int minResults) {
            this.startDate = startDate;
            this.minResults = minResults;
            actualResults = 0;
        }

        public List<PasswordField> getPasswords() {
            return list;
        }

        @Override
        public final void accept(Map<String, String> rowData) {
            // The first minResults rows are kept regardless of date, and later ones only if dated
            // on or after startDate; e.g. minResults 2, rows D5..D1 newest first, startDate D2: D5
            // and D4 kept by count, D3 and D2 by date, D1 dropped.
            if (actualResults < minResults) {
                list.add(getPasswordField(rowData));
                actualResults++;
            } else {
                // only include entries if they came on/after the startDate
                Date recordDate = getPasswordDate(rowData);
                if (recordDate.after(startDate) || recordDate.equals(startDate)) {
                    list.add(getPasswordField(rowData));
                }
            }
        }
    }

    public final static SqlDbPasswordHistoryManager getInstance() {
        return instance;
    }

    /**
     * Builds the single INT argument holding the user id, shared by the history, clear and
     * last-date statements.
     */
    private static final List<JdbcUtil.PreparedStatementArgument> getUserArguments(TsiDbUserData user) {
        return JdbcUtil.getArgumentsFromTypesAndValues(
                ImmutableList.of("INT"), ImmutableList.of((Integer) user.getId()));
    }

    private SqlDbPasswordHistoryManager() {
    }

    public final void init()
            throws CannotInitializeException {

        try {
            checkAndInstallIfNecessary();
        } catch (Exception e) {
            // any failure is rethrown as a CannotInitializeException
            throwExceptionFromInit(e);
        }

    }

    public final void recordNewPassword(TsiDbUserData user, PasswordField passwordField, Date asOf) {

        // A fresh id per call means recording the same hash twice adds two rows rather than
        // failing on the primary key.
        List<JdbcUtil.PreparedStatementArgument> arguments = JdbcUtil.getArgumentsFromTypesAndValues(
                ImmutableList.of("CHAR", "INT", "VARCHAR", "INT", "TIMESTAMP"),
                ImmutableList.of(JdbcUtil.newIdString(), (Serializable) user.getId(),
                        passwordField.hash, Integer.valueOf(passwordField.version), asOf));

        doUpdate(SQL_addPassword, arguments);

    }

    public final Iterator<PasswordField> getPasswordHistory(TsiDbUserData user, Date startDate, int minResults) {

        // The callback accumulates rows during doQuery, so its list is complete only once doQuery
        // has run.
        PasswordHistoryCallback callback = new PasswordHistoryCallback(startDate, minResults);

        doQuery(SQL_getPasswordsByUser, getUserArguments(user), callback);

        return callback.getPasswords().iterator();
    }

    public final void clearHistory(TsiDbUserData user) {

        // Deletes every row for the user, whatever its date or hash version.
        doUpdate(SQL_clearHistory, getUserArguments(user));

    }

    public final Date getDateOfLastPasswordChange(TsiDbUserData user) {
        // Converts the DATE column with getPasswordDate; null is passed as the collector's third
        // argument.
        JdbcUtil.SingleValueCollectorConsumer<Date> callback
                = new JdbcUtil.SingleValueCollectorConsumer<>("DATE", SqlDbPasswordHistoryManager::getPasswordDate, null);
        doQuery(SQL_getLastPasswordDateForUser, getUserArguments(user), callback);
        return callback.getValue();
    }

    @Override
    protected final InstallAction getInstallAction(int currentlyInstalledVersion) {
        switch (currentlyInstalledVersion) {
            case 0: return InstallAction.FRESH;
            case 1: return InstallAction.UPGRADE;
            default: return InstallAction.NONE;
        }
    }

    @Override
    protected final boolean mustDropExistingMainTable(int currentlyInstalledVersion) {
        // Upgrades keep the existing table and its rows rather than dropping them.
        return false;
    }

    @Override
    protected final String getCreateMainTableSql() {
        return SQL_createMainTable;
    }

    @Override
    protected final String getMainTableName() {
        return MAIN_TABLE_NAME;
    }

    @Override
    protected final int getLatestVersion() {
        return VERSION;
    }

    @Override
    protected void onMainTableCreated(Connection conn, int installedVersion) throws SQLException {
        // The indexes are built only when installedVersion is below 2, so a table already at
        // version 2 does not get them again.
        if ( installedVersion < 2 ) {
            JdbcUtil.doUpdate(conn, SQL_createUserIndex);
            JdbcUtil.doUpdate(conn, SQL_createUserDateIndex);
        }
    }
}
