/*
 * Keeps each user's past password hashes in one SQL table, built on a shared record-manager base
 * class for which this class supplies the table name, the create statement and the install hooks.
 * Callers use the single instance from getInstance. init asks the base class to check the
 * installed version, and getInstallAction requests a fresh install only when that version is 0.
 * recordNewPassword inserts one row per password, getPasswordHistory reads a user's rows newest
 * first and filters them through a callback, and clearHistory deletes all of a user's rows.
 */
package tsi.atom.data;

import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.journal.record.PasswordField;
import core.traction.sdk.db.AbstractSqlDbRecordManager;
import core.traction.util.bootstrap.CannotInitializeException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Records the password history of users in an SQL table.
 */
public final class SqlDbPasswordHistoryManager extends AbstractSqlDbRecordManager {
  private static final SqlDbPasswordHistoryManager instance = new SqlDbPasswordHistoryManager();
  
  /**
   * History: 1
   */
  private static final int VERSION = 1;
  
  private static final String MAIN_TABLE_NAME = "TSI_PWHISTORY";
  
  /**
   * The column order matters because SQL_addPassword inserts by position: GUID, USERID, HASH,
   * HASHVERSION, DATE must line up with the argument list built in recordNewPassword.
   */
  private static final String SQL_createMainTable = 
    "create table " + MAIN_TABLE_NAME + " ( " +
      //GUID of this record entry
      "GUID            " + "char(36)      " + "primary key" + ", " +
      
      //the user this password belongs to
      "USERID          " + "int           " + "not null"    + ", " +
      
      //the password hash for this password
      "HASH            " + "varchar(500)  " + "not null"    + ", " +
      
      //the PasswordField version
      "HASHVERSION     " + "int           " + "not null"    + ", " + 
      
      //the password date
      "DATE            " + "timestamp     " + "not null"    + ")";
  
  private static final String SQL_addPassword = "insert into " + MAIN_TABLE_NAME
    + " values (?, ?, ?, ?, ?)";
  
  /**
   * Newest-first ordering is what lets the callback treat the first minResults rows it sees as the
   * most recent passwords.
   */
  private static final String SQL_getPasswordsByUser = "select * from " + MAIN_TABLE_NAME
    + " where USERID = ?"
    + " order by DATE desc";
  
  private static final String SQL_clearHistory = "delete from " + MAIN_TABLE_NAME + " where USERID = ?";
  
  /**
   * Timestamp.valueOf only accepts the yyyy-mm-dd hh:mm:ss[.fffffffff] form and throws
   * IllegalArgumentException for any other text.
   */
  private static final Date getPasswordDate(final Map<String,String> rowData) {
    return new Date(Timestamp.valueOf(rowData.get("DATE")).getTime());
  }
  
  private static final PasswordField getPasswordField(final Map<String,String> rowData) {
    return new PasswordField(rowData.get("HASH"), NativeTypeConversion.stringToInt(rowData.get("HASHVERSION"), Integer.MIN_VALUE) );
  }
  
  /**
   * Collects the hashes that getPasswordHistory returns while the query passes it each row in
   * turn.
   */
  private static final class PasswordHistoryCallback implements Consumer<Map<String,String>> {

    private final List<PasswordField> list = new ArrayList<PasswordField>();
    private final Date startDate;
    private final int minResults;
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
    public final void accept(final Map<String,String> rowData) {
      // The first minResults rows are kept whatever their date, and later rows only if dated on or
      // after startDate. For example, with minResults 2, startDate Jan 10 and rows dated Jan 20,
      // Jan 5 and Jan 1, the first two are kept by count and Jan 1 is dropped. A minResults of
      // zero or less leaves only the date test.
      if(actualResults < minResults) {
        list.add(getPasswordField(rowData));
        ++actualResults;
      } else {
        final Date recordDate = getPasswordDate(rowData);
        if(recordDate.after(startDate) || recordDate.equals(startDate)) {
          list.add(getPasswordField(rowData));
        }
      }
    }
  }
  
  public static final SqlDbPasswordHistoryManager getInstance() {
    return instance;
  }
  
  private SqlDbPasswordHistoryManager() {
    super();
  }

  public final void init() throws CannotInitializeException {
    try {
      checkAndInstallIfNecessary();
    } catch (Exception e) {
      throwExceptionFromInit(e);
    }
  }

  @Override
  protected final InstallAction getInstallAction(int installedVersion) {
    // Version 0 gets a fresh install; every other version, including the current 1, needs no
    // action.
    switch(installedVersion) {
      case 0:
        return InstallAction.FRESH;
      default:
        return InstallAction.NONE;
    }
  }

  @Override
  protected final boolean mustDropExistingMainTable(final int installedVersion) {
    // An existing table is kept in every case, so stored history survives an install check.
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

  
  public final void recordNewPassword(final TsiDbUserData data, final PasswordField field, final Date asOf) {    
    // The type names, the values and the table columns correspond by position. A new GUID is made
    // on each call, so recording the same hash twice gives two distinct rows, and asOf is stored
    // as the DATE column.
    final List<JdbcUtil.PreparedStatementArgument> arguments = JdbcUtil.getArgumentsFromTypesAndValues(
        Arrays.asList("CHAR", "INT", "VARCHAR", "INT", "TIMESTAMP"), 
        Arrays.asList(new Object[]{JdbcUtil.newIdString(), data.getId().intValue(), field.hash, field.version, asOf}));
    doUpdate(SQL_addPassword, arguments);
  }
  
  public final Iterator<PasswordField> getPasswordHistory(final TsiDbUserData data, final Date startDate, final int minResults) {
    final PasswordHistoryCallback callback = new PasswordHistoryCallback(startDate, minResults);
    final List<JdbcUtil.PreparedStatementArgument> arguments = JdbcUtil.getArgumentsFromTypesAndValues(
        Arrays.asList("INT"), 
        Arrays.asList(data.getId().intValue()));
    
    doQuery(SQL_getPasswordsByUser, arguments, callback);
    // doQuery has already handed every row to the callback, so this iterator walks a list that is
    // already complete.
    return callback.getPasswords().iterator();
  }
  
  public final void clearHistory(final TsiDbUserData data) {
    final List<JdbcUtil.PreparedStatementArgument> arguments = JdbcUtil.getArgumentsFromTypesAndValues(
        Arrays.asList("INT"), 
        Arrays.asList(data.getId().intValue()));
    // Removes every stored password for this user id, whatever its date.
    doUpdate(SQL_clearHistory, arguments);
  }
}
