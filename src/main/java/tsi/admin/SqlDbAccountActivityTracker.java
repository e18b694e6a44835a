/*
 * Stores each user's last-activity time, one row per user id, in a single SQL table, and answers
 * lookups either by user or by a cutoff date. One shared instance installs or upgrades the table
 * through the base record manager when init is called. A fresh install then seeds a row for every
 * user, stamped with the current time. Single inserts and updates go straight to doUpdate, while
 * batch runs all inserts and then all updates in one transaction. Queries pass result rows to
 * callbacks that collect a date or a list of users.
 */
package tsi.admin;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.db.AbstractSqlDbRecordManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Consumer;

public final class SqlDbAccountActivityTracker extends AbstractSqlDbRecordManager implements AccountActivityTracker {

  private static final SqlDbAccountActivityTracker instance = new SqlDbAccountActivityTracker();
  
  /**
   * Schema version: version 2 adds the DATE index, and getInstallAction and onMainTableCreated
   * both branch on versions below it.
   */
  private static final int VERSION = 2; 
  
  private static final String MAIN_TABLE_NAME = "TSI_USER_LASTACTIVE";
  
  // ---------- SQL ---------- //   
  
  private static final String SQL_createMainTable = "create table " + MAIN_TABLE_NAME + " "
      + "("
      + " USERID          int           primary key,"
      + " DATE            timestamp     not null"
      + ")"; 
  
  /**
   * The index serves the range filter in SQL_getUsersInactiveSince.
   */
  private static final String SQL_createDateIndex = "create index IDX_" + MAIN_TABLE_NAME + "_DATE"
      + " on " + MAIN_TABLE_NAME + " (DATE)";   
  
  /**
   * Binds by column position, USERID then DATE, so getInsertArguments and
   * InsertUserRowsBatchIteration must set parameters in that order.
   */
  private static final String SQL_insertLastActive = ("insert into " + MAIN_TABLE_NAME + " values (?, ?)");
  
  /**
   * The placeholders come DATE first and USERID second, which is why getUpdateArguments reverses
   * the order used for inserts.
   */
  private static final String SQL_updateLastActive = ("update " + MAIN_TABLE_NAME + " set DATE = ?"
      + " where USERID = ?");
  
  private static final String SQL_getLastActive = ("select * from " + MAIN_TABLE_NAME + " where USERID = ?");
  
  private static final String SQL_getUsersInactiveSince = ("select * from " + MAIN_TABLE_NAME + " where DATE < ?"); 
  
  
  // ------ Batch Support ------ //

  private static final class InsertUserRowsBatchIteration implements JdbcUtil.BatchUpdateIteration<PreparedStatement> 
  {
    private final Iterator<? extends User_> users;
    /**
     * Converted once, so every seeded row gets exactly the same timestamp.
     */
    private final Timestamp sqlDate;
    
    private InsertUserRowsBatchIteration(Iterator<? extends User_> users, Date initialDate) 
    {
      this.users = users;
      this.sqlDate = JdbcUtil.date2timeStamp(initialDate);
    }

    @Override
    public final boolean hasNext() 
    {
      return users.hasNext();
    }

    @Override
    public final boolean handleNext(PreparedStatement statement) throws SQLException, NoSuchElementException 
    {
      insertRow(statement);
      return true;
    }
    
    private final void insertRow(PreparedStatement statement) throws SQLException, NoSuchElementException 
    {
      // Consumes one user per call, so handleNext must only be called while hasNext is true,
      // otherwise next throws NoSuchElementException.
      int userId = users.next().getId();
      statement.setInt(1, userId);
      statement.setTimestamp(2, sqlDate);
    }    
  }  
  
  
  //------ Inactive users callback (SQL-result set adapter) ------ //
  
  private static final class InactiveSinceCallback implements Consumer<Map<String, String>> 
  {
    private final List<User_> list = new ArrayList<>();
    
    public List<? extends User_> getInactiveUsers() 
    {
      return list;
    }
    
    @Override
    public final void accept(Map<String, String> rowData) 
    {
      User_ user = Engine.atoms.getUser(NativeTypeConversion.string2int(rowData.get("USERID"), -102));
      // Keeps only named, active accounts, so rows for other users are dropped even when their
      // date is older than the cutoff.
      if (user.isNamedAccount() && user.isActive()) 
      {
        list.add(user);
      }
    }
  }
  
  
  //------ Batch update support ------ //
  
  private static final class BatchUpdateTransactionCallback implements JdbcUtil.TransactionCallback 
  {
    private final Map<User_, Date> user2firstActive;
    private final Map<User_, Date> user2lastActive;

    private static final class BatchUpdateIterationImpl implements JdbcUtil.BatchUpdateIteration<PreparedStatement> 
    {
      private final Iterator<Map.Entry<User_, Date>> user2dateIter;
      private final BiFunction<User_, Date, Iterable<JdbcUtil.PreparedStatementArgument>> argsProvider;
      
      private BatchUpdateIterationImpl(Iterator<Map.Entry<User_,Date>> user2dateIter,
          BiFunction<User_,Date,Iterable<JdbcUtil.PreparedStatementArgument>> argsProvider) 
      { 
        this.user2dateIter = user2dateIter;
        this.argsProvider = argsProvider;
      }

      @Override
      public final boolean hasNext()
      {
        return user2dateIter.hasNext();
      }

      @Override
      public final boolean handleNext(PreparedStatement statement) throws SQLException, NoSuchElementException
      {
        Map.Entry<User_, Date> e = user2dateIter.next();
        JdbcUtil.substituteParameters(statement, argsProvider.apply(e.getKey(), e.getValue()).iterator());
        return true;
      }      
    }
    
    private BatchUpdateTransactionCallback(Map<User_, Date> user2firstActive, Map<User_, Date> user2lastActive) 
    {
      this.user2firstActive = user2firstActive;
      this.user2lastActive = user2lastActive;
    }
    
    @Override
    public final boolean notify(Connection conn) throws SQLException
    {
      // Both batches are evaluated into locals before combining, because writing handleInit(conn)
      // || handleUpdate(conn) would short-circuit and skip the updates whenever the inserts ran.
      boolean init = handleInit(conn);
      boolean update = handleUpdate(conn);
      return (init || update);
    }
    
    private final boolean handleInit(Connection conn) throws SQLException 
    {
      // Inserts run first within the same transaction, so a user in both maps is inserted and then
      // updated.
      return handleBatch(conn, user2firstActive, SQL_insertLastActive, SqlDbAccountActivityTracker::getInsertArguments);
    }
    
    private final boolean handleUpdate(Connection conn) throws SQLException 
    {
      return handleBatch(conn, user2lastActive, SQL_updateLastActive, SqlDbAccountActivityTracker::getUpdateArguments);
    }
    
    private final boolean handleBatch(Connection conn,
        Map<User_, Date> user2date,
        String updateSql,
        BiFunction<User_,Date,Iterable<JdbcUtil.PreparedStatementArgument>> argsProvider) 
    throws SQLException
    {
      // A null or empty map prepares nothing and returns false, so notify returns false only when
      // both maps are empty.
      if (CollectionsUtil.isNullOrEmpty(user2date)) return false;
      
      BatchUpdateIterationImpl iter;
      PreparedStatement statement = null;
      try 
      {
        statement = conn.prepareStatement(updateSql);
        iter = new BatchUpdateIterationImpl(user2date.entrySet().iterator(), argsProvider);
        // Every entry of the map is bound through argsProvider and executed as one batch; the
        // returned status codes are not used.
        JdbcUtil.getUpdateResultStatusCodes(iter, statement, updateSql);
        return true;
      }
      finally 
      {
        // Runs whether the batch succeeds or throws, so no prepared statement outlives the call.
        JdbcUtil.closeStatement(statement);
      }
    }
  }
  
  //------ Static members ------ //
 
  public static final SqlDbAccountActivityTracker getInstance() 
  {
    return instance;
  }
  
  /**
   * The order matches the insert columns: for example, user 7 with time T gives (INT 7, TIMESTAMP
   * T).
   */
  private static final Iterable<JdbcUtil.PreparedStatementArgument> getInsertArguments(User_ user, Date lastActive) 
  {
    return JdbcUtil.getArgumentsFromTypesAndValues(List.of("INT", "TIMESTAMP"),
        List.of(user.getId(), lastActive));
  }
  
  private static final Iterable<JdbcUtil.PreparedStatementArgument> getUpdateArguments(User_ user, Date lastActive) 
  {
    // The order matches the update placeholders: for example, user 7 with time T gives (TIMESTAMP
    // T, INT 7).
    return JdbcUtil.getArgumentsFromTypesAndValues(List.of("TIMESTAMP", "INT"),
        List.of(lastActive, user.getId()));
  }

  private SqlDbAccountActivityTracker() 
  {
    super();
  }
  
  
  //------ AccountActivityTracker impl ------ //

  @Override
  public final void init() throws CannotInitializeException
  {
    try 
    {
      super.checkAndInstallIfNecessary();
      // Seeding happens only on FRESH (installed version 0), so an upgrade from version 1 keeps
      // the existing rows and adds none.
      if (super.getInstallActionStatus().getAction() == InstallAction.FRESH) 
      {
        initForAllUsers();
      }
    }
    catch (Exception e) 
    {
      // Any failure, from installing or from seeding, is passed to the base class to be reported
      // as an init failure.
      super.throwExceptionFromInit(e);
    }    
  }
  
  @Override
  protected final InstallAction getInstallAction(int currentlyInstalledVersion) 
  {
    InstallAction action;
    // Traced: installed 0 gives FRESH, 1 gives UPGRADE, and 2 or any other value gives NONE.
    switch (currentlyInstalledVersion) 
    {
      case 0: action = InstallAction.FRESH; break;
      case 1: action = InstallAction.UPGRADE; break; // we just need to add the index on the DATE column 
      default: action = InstallAction.NONE;
    }
    return action;
  }
  
  @Override
  protected final boolean mustDropExistingMainTable(int currentlyInstalledVersion)
  {
    // The table is never dropped, so recorded dates survive a version change.
    return false;
  }
  
  @Override
  protected final String getCreateMainTableSql()
  {
    return SQL_createMainTable;
  }
  
  @Override
  protected final String getMainTableName()
  {
    return MAIN_TABLE_NAME;
  }
  
  @Override
  protected final int getLatestVersion()
  {
    return VERSION;
  }
  
  @Override
  protected void onMainTableCreated(Connection conn, int installedVersion) throws SQLException
  {
    // The index is created when the installed version is 0 or 1, so both the fresh and the upgrade
    // paths reach version 2 with it.
    if (installedVersion < 2) 
    {
      JdbcUtil.doUpdate(conn, SQL_createDateIndex);
    }
  }

  @Override
  public final void initLastActive(User_ user, Date lastActive)
  {
    // USERID is the primary key, so a second insert for a user who already has a row is rejected
    // by the database; use updateLastActive after the first call.
    doUpdate(SQL_insertLastActive, getInsertArguments(user, lastActive));
  }

  @Override
  public final void updateLastActive(User_ user, Date lastActive)
  {
    // A user with no row matches nothing, so the update changes no data.
    doUpdate(SQL_updateLastActive, getUpdateArguments(user, lastActive));
  }

  @Override
  public final Date getLastActive(User_ user)
  {
    // Reads the DATE column of the matching row and converts the SQL timestamp to a Date; null is
    // passed as the third argument for the case where no row matches.
    JdbcUtil.SingleValueCollectorConsumer<Date> callback = new JdbcUtil.SingleValueCollectorConsumer<>("DATE", NativeTypeConversion.SQLTIMESTAMP2DATE, null);
    doQuery(SQL_getLastActive, Collections.singletonList(JdbcUtil.getArgument(user.getId())), callback);
    return callback.getValue();
  }

  @Override
  public final Iterator<? extends User_> getUsersNotActiveSince(Date since)
  {
    // The filter is strict less-than, so a user whose date equals since is not returned.
    InactiveSinceCallback callback = new InactiveSinceCallback();
    List<JdbcUtil.PreparedStatementArgument> arguments = JdbcUtil.getArgumentsFromTypesAndValues(
        List.of("TIMESTAMP"),
        List.of(since));                          
    doQuery(SQL_getUsersInactiveSince, arguments, callback);
    // The whole result is collected before the iterator is returned, so the query is finished once
    // this method exits.
    return callback.getInactiveUsers().iterator();
  }

  @Override
  public final void batch(Map<User_, Date> user2firstActive, Map<User_, Date> user2lastActive)
  {
    // Both maps are written in one transaction, so the inserts and updates are committed together.
    singleTransaction(new BatchUpdateTransactionCallback(user2firstActive, user2lastActive));
  }
  
  
  // ------ Initialization for all users ------ //
  
  private final void initForAllUsers()
  {
    // One Date is shared by every row, so a fresh install marks all users as active at the same
    // instant.
    Date now = new Date();
    // Iterates over every user from Engine.atoms with no named or active filter, unlike
    // InactiveSinceCallback.
    InsertUserRowsBatchIteration callback = new InsertUserRowsBatchIteration(Engine.atoms.getUsers().iterator(), now);
    doBatchUpdate(SQL_insertLastActive, callback);
  }
}
