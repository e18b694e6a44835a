/*
 * Keeps a per-user history of password hashes in one SQL table and answers history queries against
 * it. The single instance relies on AbstractSqlDbRecordManager: init calls
 * checkAndInstallIfNecessary, which uses getInstallAction, getCreateMainTableSql, getLatestVersion
 * and onMainTableCreated to create or upgrade the table. recordNewPassword inserts one row per
 * change. getPasswordHistory and getDateOfLastPasswordChange read a user's rows newest first, and
 * the static helpers convert the string-valued row maps back into dates and PasswordField values.
 * clearHistory deletes every row for a user.
 */
package core.traction.journal.atom.data;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.journal.record.PasswordField;
import core.traction.sdk.db.AbstractSqlDbRecordManager;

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

public final class SqlDbPasswordHistoryManager extends AbstractSqlDbRecordManager {

   /**
    * Created eagerly, and the constructor is private, so getInstance is the only way to reach the
    * manager.
    */
   private static final SqlDbPasswordHistoryManager instance = new SqlDbPasswordHistoryManager();

   /**
    * Compared by the base class with the installed version; getInstallAction maps installed
    * versions 1 and 2 to an upgrade and 3 or higher to no action.
    */
   private static final int VERSION = 3;

   private static final String MAIN_TABLE_NAME = "TSI_PWHISTORY";
   /**
    * Column order matters because SQL_addPassword inserts values by position: GUID, USERID, HASH,
    * HASHVERSION, DATE.
    */
   private static final String SQL_createMainTable =
      "create table " + MAIN_TABLE_NAME
         + " ( GUID            char(36)      primary key"
         + ", USERID          int           not null"
         + ", HASH            varchar(500)  not null"
         + ", HASHVERSION     int           not null"
         + ", DATE            timestamp     not null)";
   /**
    * The composite (USERID, DATE) index matches both per-user queries below, which filter on
    * USERID and order by DATE.
    */
   private static final String SQL_createUserDateIndex =
      "create index IDX_" + MAIN_TABLE_NAME + "_USER on "
         + MAIN_TABLE_NAME + " (USERID, DATE)";
   //as of VERSION===2
   private static final String SQL_dropUserIndex = getSqlDropIndexWithName("IDX_" + MAIN_TABLE_NAME + "_USERID");
   /**
    * The five placeholders are bound in recordNewPassword with types CHAR, INT, VARCHAR, INT and
    * TIMESTAMP, matching the table's column order.
    */
   private static final String SQL_addPassword =
      "insert into " + MAIN_TABLE_NAME + " values (?, ?, ?, ?, ?)";
   /**
    * Newest-first order is required by PasswordHistoryCallback, which keeps the first minResults
    * rows without checking their dates.
    */
   private static final String SQL_getPasswordsByUser =
      "select * from " + MAIN_TABLE_NAME + " where USERID = ? order by DATE desc";
   private static final String SQL_clearHistory =
      "delete from " + MAIN_TABLE_NAME + " where USERID = ?";
   /**
    * The first-rows clause comes from the base class, so only the single most recent DATE is
    * returned.
    */
   private static final String SQL_getLastPasswordDateForUser =
      "select DATE from " + MAIN_TABLE_NAME + " where USERID = ? order by DATE desc " + getSqlFirstRowsClause(1);

   private static final Date getPasswordDate(final Map<String, String> rowData) {
      return getPasswordDate(rowData.get("DATE"));
   }

   /**
    * Timestamp.valueOf expects JDBC escape format (yyyy-mm-dd hh:mm:ss[.f...]) and throws
    * IllegalArgumentException for other text; a null column value yields null.
    */
   private static final Date getPasswordDate(final String dateTimeStampStr) {
      if (dateTimeStampStr == null) { return null; }
      return new Date(Timestamp.valueOf(dateTimeStampStr).getTime());
   }

   /**
    * A missing or unparsable HASHVERSION becomes Integer.MIN_VALUE, the default passed to
    * stringToInt.
    */
   private static final PasswordField getPasswordField(final Map<String, String> rowData) {
      return new PasswordField(rowData.get("HASH"), NativeTypeConversion.stringToInt(rowData.get("HASHVERSION"), Integer.MIN_VALUE));
   }

   /**
    * Keeps the first minResults rows regardless of age, then only rows dated on or after
    * startDate. With minResults 2, startDate ten days ago, and rows aged 1, 5, 8 and 15 days, the
    * first two rows are kept unconditionally and the 8-day row passes the date test. The 15-day
    * row is dropped, so three hashes are returned.
    */
   private static final class PasswordHistoryCallback implements Consumer<Map<String, String>> {

      private final List<PasswordField> list = new ArrayList<>();
      private final Date startDate;
      private final int minResults;
      /**
       * Counts the rows kept without a date check; it never exceeds minResults.
       */
      private int actualResults;

      private PasswordHistoryCallback(final Date startDate, final int minResults) {
         this.startDate = startDate;
         this.minResults = minResults;
         this.actualResults = 0;
      }

      public List<PasswordField> getPasswords() {
         return list;
      }

      @Override
      public final void accept(final Map<String, String> rowData) {
         // When minResults is zero or negative, every row goes through the date test.
         if (actualResults < minResults) {
            list.add(getPasswordField(rowData));
            ++actualResults;
         } else {
            final Date recordDate = getPasswordDate(rowData);
            // The equals check also keeps a row dated exactly at startDate, which after alone
            // would exclude.
            if (recordDate.after(startDate) || recordDate.equals(startDate))
               list.add(getPasswordField(rowData));
         }
      }//accept
   }

   public static final SqlDbPasswordHistoryManager getInstance() {
      return instance;
   }

   /**
    * Binds the user id as the single INT parameter that the USERID-only queries expect.
    */
   private static final List<JdbcUtil.PreparedStatementArgument> getUserArguments(final TsiDbUserData data) {
      return JdbcUtil.getArgumentsFromTypesAndValues(ImmutableList.of("INT"), ImmutableList.of(data.getId()));
   }

   private SqlDbPasswordHistoryManager() {}

   /**
    * Any exception thrown while installing or upgrading is handed to throwExceptionFromInit.
    */
   public final void init() throws CannotInitializeException {
      try {
         checkAndInstallIfNecessary();
      } catch (final Exception e) { throwExceptionFromInit(e); }
   }

   /**
    * Each call adds a new row with a freshly generated GUID, and there is no duplicate check, so
    * recording the same hash twice stores two rows. asOf becomes DATE, which orders the history.
    */
   public final void recordNewPassword(final TsiDbUserData data, final PasswordField field, final Date asOf) {
      List<JdbcUtil.PreparedStatementArgument> arguments =
         JdbcUtil.getArgumentsFromTypesAndValues(ImmutableList.of("CHAR", "INT", "VARCHAR", "INT", "TIMESTAMP"),
            ImmutableList.of(JdbcUtil.newIdString(), data.getId(), field.hash, field.version, asOf));
      doUpdate(SQL_addPassword, arguments);
   }

   /**
    * The query runs to completion before returning, so the iterator walks a fully built list.
    */
   public final Iterator<PasswordField> getPasswordHistory(final TsiDbUserData data, final Date startDate, final int minResults) {
      final PasswordHistoryCallback callback = new PasswordHistoryCallback(startDate, minResults);
      doQuery(SQL_getPasswordsByUser, getUserArguments(data), callback);
      return callback.getPasswords().iterator();
   }

   public final void clearHistory(final TsiDbUserData data) {
      doUpdate(SQL_clearHistory, getUserArguments(data));
   }

   /**
    * The collector converts the DATE column text with getPasswordDate.
    */
   public final Date getDateOfLastPasswordChange(final TsiDbUserData data) {
      JdbcUtil.SingleValueCollectorConsumer<Date> callback =
         new JdbcUtil.SingleValueCollectorConsumer<>("DATE", SqlDbPasswordHistoryManager::getPasswordDate, null);
      doQuery(SQL_getLastPasswordDateForUser, getUserArguments(data), callback);
      return callback.getValue();
   }

   @Override
   protected final InstallAction getInstallAction(int currentlyInstalledVersion) {
      switch (currentlyInstalledVersion) {
         case 0:
            return InstallAction.FRESH;
         case 1:
            return InstallAction.UPGRADE;
         case 2:
            return InstallAction.UPGRADE;
         default:
            return InstallAction.NONE;
      }
   }

   @Override
   protected final boolean mustDropExistingMainTable(int currentlyInstalledVersion) {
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
   protected void onMainTableCreated(final Connection conn, final int previouslyInstalledVersion) throws SQLException {
      // Upgrading from version 2 only drops the old single-column USERID index. Any other previous
      // version, including 0 for a fresh install, gets the composite USERID/DATE index created.
      if (previouslyInstalledVersion == 2)
         JdbcUtil.doUpdate(conn, SQL_dropUserIndex);
      else
         JdbcUtil.doUpdate(conn, SQL_createUserDateIndex);
   }
}
