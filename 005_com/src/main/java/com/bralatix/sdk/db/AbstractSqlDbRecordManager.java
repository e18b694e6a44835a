package com.bralatix.sdk.db;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.RequestTimeoutException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.db.JdbcUtil.PreparedStatementArgument;
import com.bralatix.sdk.db.JdbcUtil.SingleValueCollectorConsumer;
import com.bralatix.sdk.db.JdbcUtil.TransactionCallback;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.QueryTreeVisitor;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for DB-Backed Managers.
 */
public abstract class AbstractSqlDbRecordManager {
  
  private static final String SQL_createTable = "create table {0} ({1})";
  private static final String SQL_select = "select {0} from {1}";
  private static final String SQL_update = "update {0} set {1}";
  private static final String SQL_delete = "delete from {0}";
  private static final String SQL_insert = "insert into {0} values ({1})";
  private static final String SQL_drop = "drop table {0}";
  
  /**
   * Table Column interface; used in conjunction with methods for creating SQL to retreive, create, update and delete records. 
   * 
   */
  public static interface TableColumn {
    public abstract String getColumnName();
    public default String getValue(Map<String, String> columnsForRow) {
      // By default, the value is looked up by column name in the row map. Absent columns give
      // null.
      return columnsForRow.get(getColumnName());
    }
  }
  
  /**
   * Version Table Column interface; should used by Tables that can be upgraded.
   */
  private static final TableColumn VERSION_TABLE_COLUMN =  new TableColumn() {
    // The version table's only column is named VERSION.
    @Override public final String getColumnName() { return "VERSION"; }
  };
  
  /**
   * Escape clause appended to LIKE comparisons; "!" is the escape character.
   */
  public static final String SQL_escape = "{escape '!'}";
  /**
   * Limits the number of rows retrieved. Should be at the end of the query. It is implicit that this follows an order clause, since these are usually fetched in conjunction with an order.
   * Example: fetch first 3 rows only
   */
  public static final MessageFormat SQL_firstRowsOnly = new MessageFormat("fetch first {0} rows only" );
  
  /**
   * Limits the number of rows retrieved. Should be at the end of the query. It is implicit that this follows an order clause, since these are usually fetched in conjunction with an order.
   * Example: fetch next 3 rows only
   */
  public static final MessageFormat SQL_nextRowsOnly = new MessageFormat("fetch next {0} rows only" );
  
  /**
   * Creates an index with the given name on the given table and columns.
   */
  public static final MessageFormat SQL_createIndex = new MessageFormat("create index {0} on {1} ({2})" );
  /**
   * Drops an index with the given name
   */
  public static final String SQL_dropIndex = "drop index {0}";
  /**
   * Alters a table with the given column changes.
   */
  public static final String SQL_alterTable = "alter table {0}";
  /**
   * A code that states the type of install/upgrade operation that must be performed.
   */
  public static enum InstallAction {
    NONE,
    UPGRADE,
    FRESH
  };
  
  /**
   * A holder for information about the status of the install/upgrade operation that may or may not have been performed.
   */
  public static final class InstallActionStatus {
    /**
     * This shared start state has no action and no run result. Because instances are immutable, it
     * can be reused by every manager.
     */
    private static final InstallActionStatus INIT = new InstallActionStatus(InstallAction.NONE, null);
    /**
     * The initiated action
     */
    private final InstallAction action;
    /**
     * Whether the action run succeeded. Null if not run.
     */
    private final Boolean successful;
    /**
     * Private constructor.
     * @param action
     * @param successful
     */
    private InstallActionStatus(InstallAction action, Boolean successful) {
      this.action = action;
      this.successful = successful;
    }
    /**
     * Returns the action that is meant to run.
     * @return The action. {@link InstallAction#NONE} if not determined yet.
     */
    public final InstallAction getAction() { return action; }
    /**
     * Returns whether the installer has run or not. If true, the following method will
     * return whether the run was successful or not.
     * @return Whether the installer has run or not.
     */
    public final boolean hasRun() { return successful == null ? false : true; }
    /**
     * Returns whether the installer has run and was successful or not.
     * @return Whether the installer has run and was successful or not.
     */
    public final boolean performedActionSuccessfully() {
      // An action of NONE counts as unsuccessful even if a success value is recorded.
      if (action == InstallAction.NONE) return false;// the run must be initiated.
      if (successful == null) return false;// not run yet.
      return successful;
    }
    /**
     * Returns whether the installed ran and performed a fresh installation.
     * @return Whether the installed ran and performed a fresh installation.
     */
    public final boolean didFreshInstallation() { return action == InstallAction.FRESH ? true : false; }
    /**
     * Returns whether the installed ran and performed an upgrade.
     * @return Whether the installed ran and performed an upgrade.
     */
    public final boolean didUpgrade() { return action == InstallAction.UPGRADE ? true : false; }
    /** 
     * Assigns a new action.
     * @param newAction The new action.
     * @return new instance with the given action, or this instance, if the action behaves the same.
     */
    private final InstallActionStatus withAction(final InstallAction newAction) {
      // Returning this when nothing changes avoids allocating a new object. Callers must still
      // store the result, because instances are immutable.
      if (action == newAction) return this;// no change.
      return new InstallActionStatus(newAction, successful);
    }
    /**
     * Assigns a new success status.
     * @param newSuccess The new success status.
     * @return new instance with the given success status, or this instance, if the action behaves the same.
     */
    private final InstallActionStatus withSuccessStatus(final boolean newSuccess) {
      // The boolean is boxed so that it can be compared with a field that may still be null.
      final Boolean newSuccessObj= newSuccess;
      if (Objects.equals(successful, newSuccessObj)) return this;// no change.
      return new InstallActionStatus(action, newSuccessObj);
    }
  }
  
  /**
   * Base result of this class - to describe an SQL Query.
   * @see SelectQueryOperation
   * @see UpdateQueryOperation 
   */
  protected static abstract class QueryOperation {
    protected final String sql;
    protected final List<PreparedStatementArgument> args;
    protected QueryOperation(String sql, List<PreparedStatementArgument> args) {
      this.sql = sql;
      this.args = args;
    }
    @Override public final String toString() {
      // The arguments are shown together with the SQL for logging.
      return sql + " [args: " + FormUtil.join(args, ", ") + "]";
    }
  }
  
  /**
   * Result of {@linkplain QueryOperation} that defines a SELECT operation.
   */
  @VisibleForTesting public static final class SelectQueryOperation extends QueryOperation {
    public SelectQueryOperation(String sql, List<PreparedStatementArgument> args) { super(sql, args); }
    
    /**
     * Runs the query by passing the arguments as prepared statement arguments. Runtime exceptions caused by I/O or SQL errors are re-thrown as an {@link IOException}.
     * @param callback Consumer to received each row.
     * @param timer A timer to measure statistics.
     */
    public final void run(Consumer<? super Map<String, String>> callback, Timer timer) throws IOException {
      // The variant without a connection runs against the default auxiliary connection provider of
      // the current journal.
      try { doQuery(sql, args, callback, timer);
      } catch(final RuntimeException e) { throwExceptionForQuery(e); }
    }
    /**
     * Runs the query by passing the arguments as prepared statement arguments.
     * @param conn The connection on which this query will take place.
     * @param callback Consumer to received each row.
     * @param timer A timer to measure statistics.
     */
    public final void run(Connection conn, Consumer<? super Map<String, String>> callback, Timer timer) throws IOException {
      try (Resource running = timer.start()) { JdbcUtil.doQuery(conn, sql, args, callback);
      } catch (SQLException e) { throw new IOException(e);
      } catch(final RuntimeException e) { throwExceptionForQuery(e); // will always throw. 
      }
    }
  }
  
  /**
   * Result of {@linkplain QueryOperation} that defines an UPDATE operation.
   */
  @VisibleForTesting public static final class UpdateQueryOperation extends QueryOperation {
    private final Runnable onCommit;
    public UpdateQueryOperation(String sql, List<PreparedStatementArgument> args, Runnable onCommit) {
      super(sql, args);
      this.onCommit = onCommit;
    }
    /**
     * Runs the query by passing the arguments as prepared statement arguments, then runs the on-commit action, if any.
     * Runtime exceptions caused by I/O or SQL errors are re-thrown as an {@link IOException}.
     * @param timer A timer to measure statistics.
     * @return the result of the update.
     */
    public final UpdateStatementResult run(Timer timer) throws IOException {
      try { 
        // The commit action runs only after the update returned without throwing. If the update
        // fails, it is skipped.
        final UpdateStatementResult result = doUpdate(sql, args, timer);
        runOnCommit(onCommit);
        return result;
      } catch(final RuntimeException e) { throwExceptionForUpdate(e); throw new IllegalStateException(); }
    }
    
    /**
     * Runs the query by passing the arguments as prepared statement arguments.
     * IMPORTANT: Unlike {@link #run(Timer)}, this method does **NOT** run the on-commit action.
     * @param conn The connection on which this query will take place.
     * @param timer A timer to measure statistics.
     * @return the result of the update.
     */
    public final UpdateStatementResult run(Connection conn, Timer timer) throws IOException {
      // This variant never runs onCommit; the caller owns the connection and decides when its work
      // is committed.
      try (Resource running = timer.start()) { return JdbcUtil.doUpdate(conn, sql, args);
      } catch (SQLException e) { throw new IOException(e);
      } catch(final RuntimeException e) { throwExceptionForQuery(e); // will always throw
      }
      // This line is reached only if throwExceptionForQuery returns, and it always throws. It
      // satisfies the compiler's need for a return or a throw.
      throw new IllegalStateException();
    }
  }
  
  /**
   * Builder for {@linkplain QueryOperation}. This main use case here is to create complex queries that cannot be handled via pure set syntax.
   */
  protected static final class QueryOperationBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<PreparedStatementArgument> args = new ArrayList<>();
    /**
     * Creates a new {@linkplain QueryOperationBuilder}.
     */
    public QueryOperationBuilder() { }
    /**
     * Appends the SQL to the builder. Does not append any prepared-statements, so use with caution.
     * @param sqlPart The part of the SQL to append.
     */
    public final void append(String sqlPart) { append(sqlPart, null); }
    /**
     * Appends the SQL to the builder with the given prepared statement arugments.
     * @param sqlPart The part of the SQL to append.
     * @param partArgs Arguments for the given SQL part, if any.
     */
    public final void append(CharSequence sqlPart, List<PreparedStatementArgument> partArgs) {
      // Blank parts are dropped entirely, so they add neither a separator nor arguments.
      if (StringUtils.isBlank(sqlPart)) return;// nothing to do.
      // A separator is added only between parts. The first part starts the statement directly.
      if (sql.length() > 0) appendSeparator(sql);
      sql.append(sqlPart);
      // Null or empty argument lists are allowed for parts that have no placeholders.
      if (!CollectionsUtil.isNullOrEmpty(partArgs)) {
        // Arguments accumulate in append order and must match the order of "?" placeholders across
        // all appended parts.
        args.addAll(partArgs);
      }
    }
    /**
     * Returns a {@linkplain SelectQueryOperation} with the processes SQL and arguments.
     * @return a {@linkplain SelectQueryOperation} with the processes SQL and arguments.
     */
    public final SelectQueryOperation toSelectQueryOperation() {
      // The arguments are copied, so later appends do not change an operation that was already
      // built.
      return new SelectQueryOperation(sql.toString(), ImmutableList.copyOf(args));
    }
    /**
     * Returns an {@linkplain UpdateQueryOperation} with the processes SQL and arguments and given callback.
     * @param onCommit code to run on completion.
     * @return an  {@linkplain UpdateQueryOperation} with the processes SQL and arguments and given callback.
     */
    public final UpdateQueryOperation toUpdateQueryOperation(Runnable onCommit) {
      // The arguments are copied here as for selects. The onCommit action may be null.
      return new UpdateQueryOperation(sql.toString(), ImmutableList.copyOf(args), onCommit);
    }
  }
  
  /**
   * Represents an operation to apply to a {@linkplain WhereLeafPart}; i.e unary or binary operation, where applicable.
   */
  protected static abstract class OperationWhereClausePart implements WhereClausePart {
    private final String operator;

    protected OperationWhereClausePart(String operator) {
      this.operator = operator;
    }

    @Override
    public final String toString() {
      return operator;
    }

    public final String getOperator() {
      return operator;
    }
  }
  
  /**
   * {@linkplain OperationWhereClausePart} that describes a unary operator.
   */
  protected static final class UnaryOperationWhereClausePart extends OperationWhereClausePart {
    public UnaryOperationWhereClausePart(String operator) { super(operator); }
  }
  
  /**
   * {@linkplain OperationWhereClausePart} that describes a binary operator.
   */
  protected static final class BinaryOperationWhereClausePart extends OperationWhereClausePart {
    public BinaryOperationWhereClausePart(String operator) { super(operator); }
  }
  
  /**
   * A base node that represents a value for a particular column/property. This is the leaf node in a WHERE clause tree.
   */
  protected static abstract class WhereLeafPart implements WhereClausePart {
    protected final String columnName;
    private WhereLeafPart(String columnName) {
      this.columnName = columnName;
    }
    @Override public final String toString() {
      // The column name and leaf type are shown for debugging only; this text is not the SQL.
      return columnName + " (" + getClass().getSimpleName() + ")";
    }
    public abstract CharSequence getSql();
    public abstract List<PreparedStatementArgument> getArguments();
  }
  
  /**
   * A base node that represents an equals criteria. This is the leaf node in a WHERE clause tree that will usually contain a criteria value for a particular column/property.
   */
  protected static final class WhereEqualsPart extends WhereLeafPart {
    private final PreparedStatementArgument arg;
    public WhereEqualsPart(String columnName, PreparedStatementArgument arg) {
      super(columnName);
      this.arg = arg;
    }
    @Override public final String getSql() {
      // Each equals leaf binds exactly one argument.
      return columnName + " = ?";
    }
    @Override public final List<PreparedStatementArgument> getArguments() {
      return ImmutableList.of(arg);
    }
  }
  
  /**
   * A base node that represents an "in" criteria. This is the leaf node in a WHERE clause tree that will usually contain a criteria value for a particular column/property.
   */
  protected static final class WhereInPart extends WhereLeafPart {
    private final List<PreparedStatementArgument> args;
    public WhereInPart(String columnName, List<PreparedStatementArgument> args) {
      super(columnName);
      this.args = args;
    }
    @Override public final StringBuilder getSql() {
      StringBuilder sql = new StringBuilder(60);
      sql.append(columnName).append(" in (");
      // There is one "?" per argument. For example, 3 arguments give "COL in (?, ?, ?)".
      FormUtil.getNullSkippingJoiner(", ").appendTo(sql, Iterables.limit(CollectionsUtil.infiniteSingleValueIterable("?"), args.size()));
      sql.append(')');
      return sql;
    }
    @Override public final List<PreparedStatementArgument> getArguments() {
      return args;
    }
  }
  
  /**
   * A base node that represents an LIKE (SQL "like") criteria. This is the leaf node in a WHERE clause tree that will usually contain a criteria value for a particular column/property.
   */
  protected static final class WhereLikePart extends WhereLeafPart {
    private final PreparedStatementArgument arg;
    public WhereLikePart(String columnName, PreparedStatementArgument arg) {
      super(columnName);
      this.arg = arg;
    }
    @Override public final StringBuilder getSql() {
      StringBuilder sql = new StringBuilder(50);
      // The LIKE value is bound as an argument. "!" is the escape character, so a literal % or _
      // in the pattern must be preceded by "!".
      sql.append(columnName).append(" like ? ").append(AbstractSqlDbRecordManager.SQL_escape);
      return sql;
    }
    @Override public final List<PreparedStatementArgument> getArguments() {
      return ImmutableList.of(arg);
    }
  }
  
  /**
   * Appends a white-space separator to the given SQL, if necessary. I.e. if the given SQL is not empty and does not end with a space or an opening parenthesis.
   * @param sql The SQL to modify.
   */
  public static final void appendSeparator(StringBuilder sql) {
    // An empty buffer needs no leading space.
    if (sql.length() == 0) return;
    final char last= sql.charAt(sql.length() - 1);
    switch (last) {
      // No space after "(" gives "(a = ?" rather than "( a = ?". A trailing space is never
      // doubled.
      case ' ': case '(': return;// no separator needed.
      default: sql.append(' ');
    }
  }
  
  /**
   * Abstract impl. of {@link QueryTreeVisitor} that builds a WHERE clause by building a tree of its contents and then iterating that to get the clause/places. 
   * We use a tree here since a boolean operators (AND/OR) may contain other boolean operators.
   * 
   * The tree structure looks something like this:
   * 
   * <pre>
   *     [OR]
   *      |
   *   -------
   *   |     |
   * [AND]   EQ(c) -> LIKE(a)
   *   |
   * ------
   * |    |
   * LIKE(a) EQ(b)
   * </pre>
   * 
   * {@linkplain #apply(QueryOperationBuilder)} may be called only once for an instance of this builder. To re-run on another object, a new instance of this should be created.
   */
  protected static abstract class AbstractWhereClauseBuilder implements QueryTreeVisitor {
    private final Stack<WhereClausePart/*original term or modified term*/> parts = new Stack<>();
    private boolean applied = false;
    /**
     * Creates a new {@linkplain AbstractWhereClauseBuilder}.
     */
    public AbstractWhereClauseBuilder() { }
    
    @Override public final void onAnd() { push(AbstractSqlDbRecordManager.AND); }
    @Override public final void onOr() { push(AbstractSqlDbRecordManager.OR); }
    @Override public final void onNot() { push(AbstractSqlDbRecordManager.NOT); }
    
    /** Returns whether any search terms have been added to this builder. */
    protected final boolean isEmpty() { return parts.isEmpty(); }
    
    /**
     * Applies this where clause to the given {@linkplain QueryOperationBuilder}. If this instance has already been applied, an
     * {@link IllegalStateException} is thrown.
     * @param queryOpBuilder The query operation builder to which this filter should be applied.
     */
    public final void apply(QueryOperationBuilder queryOpBuilder) {
      // The stack is consumed during apply, so a second call would produce an empty or partial
      // clause; that is why a second call is refused.
      if (applied) throw new IllegalStateException("Already applied");
      // The instance is marked as applied even when applyImpl throws, so a failed apply cannot be
      // retried on a stack that is already partly consumed.
      try { applyImpl(queryOpBuilder);
      } finally { applied = true; }
    }
    /**
     * Pushes the the given part to the tree.
     * @param part The part to push.
     */
    protected final void push(WhereClausePart part) {
      parts.push(part);
    }
    /**
     * Applies this where clause to the given {@linkplain QueryOperationBuilder}. 
     * @param queryOpBuilder The query operation builder to which this filter should be applied.
     */
    private final void applyImpl(QueryOperationBuilder queryOpBuilder) {
      // Subclasses can push their final parts here; they then take part in the same stack-driven
      // tree as the visitor's parts.
      onBeforeApply();// any further parts for implementing classes
      
      // This is only a capacity estimate: about 20 characters per part plus room for the "where "
      // prefix.
      final StringBuilder whereClause = new StringBuilder(parts.size() * 20 + 50);
      final List<PreparedStatementArgument> whereArgs = new ArrayList<>();
      
      whereClause.append("where ");
      
      int depthChanges = parts.size();
      while (!parts.empty()) {
        // Parts come off the stack in reverse push order, so a visitor that pushes the operands
        // before their operator (postfix order) gets the operator first and then its operands. If
        // an operator finds too few operands, the pop fails with EmptyStackException, which is
        // reported as a TractionRuntimeException.
        try { applyPart(whereClause, whereArgs, parts.pop());
        } catch (final EmptyStackException e) { throw new TractionRuntimeException("Not enough operands?", e); }
      }
      
      // The whole clause is appended as a single part, so its arguments follow any arguments
      // already in the builder, in textual order.
      queryOpBuilder.append(whereClause, whereArgs);
    }
    
    /**
     * Applies all changes to the WHERE before it is added to the query. By default this is an empty implementation.
     */
    protected void onBeforeApply() {
    }
    /**
     * See {@link #apply(QueryOperationBuilder)}.
     * @param whereClause StringBuilder for WHERE clause SQL strings.
     * @param whereArgs List of arguments for whereClause values.
     * @param part The part to apply. Could be one or more levels of the tree.
     */
    private final void applyPart(final StringBuilder whereClause, final List<PreparedStatementArgument> whereArgs, final WhereClausePart part) {
      // The tree is rebuilt recursively from the same stack: each operator pops its own children
      // as it goes. The first child popped is the operand pushed last. For example, pushing EQ(a),
      // EQ(b) and then AND gives "where (b = ? and a = ?)".
      if (part instanceof UnaryOperationWhereClausePart) {
        // one child
        WhereClausePart child = parts.pop();
        appendSeparator(whereClause);
        // The operand of a unary operator is always wrapped in parentheses, for example "not (a =
        // ?)", so the operator applies to the whole sub-tree.
        whereClause.append(((UnaryOperationWhereClausePart)part).getOperator()).append(" (");
        applyPart(whereClause, whereArgs, child);
        whereClause.append(')');
      } else if (part instanceof BinaryOperationWhereClausePart) {
        // two children
        WhereClausePart child = parts.pop();
        appendSeparator(whereClause);
        // Each binary operation is wrapped in parentheses so that nested AND/OR terms keep their
        // grouping whatever the SQL operator precedence is.
        whereClause.append('(');
        applyPart(whereClause, whereArgs, child);
        appendSeparator(whereClause);
        whereClause.append(((BinaryOperationWhereClausePart)part).getOperator());
        // This second pop is the operand pushed before the left one, and it becomes the right
        // side.
        child = parts.pop();
        appendSeparator(whereClause);
        applyPart(whereClause, whereArgs, child);
        whereClause.append(')');
      } else if (part instanceof WhereLeafPart) {
        // no more children
        appendSeparator(whereClause);
        WhereLeafPart leaf = (WhereLeafPart)part;
        whereClause.append(leaf.getSql());
        // Arguments are added in the same order as the leaf SQL is written, so the "?"
        // placeholders and the prepared statement arguments stay aligned.
        whereArgs.addAll(leaf.getArguments());
      } else {
        // Only operators and leaf parts can appear in the tree; any other WhereClausePart is
        // rejected.
        throw new IllegalArgumentException("Unrecognized term.");
      }
    }
  }
  
  /**
   * AND operation.
   */
  protected static final BinaryOperationWhereClausePart AND = new BinaryOperationWhereClausePart("and");
  /**
   * OR operation.
   */
  protected static final BinaryOperationWhereClausePart OR = new BinaryOperationWhereClausePart("or");
  /**
   * NOT operation.
   */
  protected static final UnaryOperationWhereClausePart NOT = new UnaryOperationWhereClausePart("not");
  /**
   * A base node that represents a WHERE clause sub-part.
   */
  protected static interface WhereClausePart {
    // no methods. it's a marker.
  }
  
  /**
   * Throws a {@link CannotInitializeException} for the given exception, unwrapping the cause of a {@link TractionRuntimeException}.
   * @param initException The exception to marshall.
   */
  protected static final void throwExceptionFromInit(Exception initException) {
    // For a TractionRuntimeException, the wrapped cause is reported instead of the wrapper. If
    // there is no cause, the wrapper itself is reported.
    if (initException instanceof TractionRuntimeException) {
      Throwable cause = initException.getCause();
      if (cause != null) throw new CannotInitializeException(cause);
    }
    // This method never returns normally.
    throw new CannotInitializeException(initException);
  }
  
  /**
   * Throws the SQL exception that this runtime exception wraps, or the runtime exception itself otherwise.
   * @param e The exception to throw.
   * @throws SQLException
   */
  protected static final void throwExceptionFromQuery(final TractionRuntimeException e) throws SQLException {
    final Throwable cause= e.getCause();
    // A wrapped SQLException is rethrown as the checked exception. Any other cause leaves the
    // original runtime exception to be thrown.
    if (cause instanceof SQLException) throw (SQLException)cause;
    else throw e;
  }
  
  /**
   * Returns an SQL statement that creates the given table with the given column definitions.
   * @param tableName The name of the table.
   * @param col2def The definition of each column.
   */
  protected static final <C extends TableColumn> String getSqlCreateTable(String tableName, Map<C,String> col2def) {
    StringUtil.checkNotBlankX(tableName, "table name");
    Objects.requireNonNull(col2def, "table column definitions");
    if (col2def.isEmpty()) throw new IllegalArgumentException("No table column definitions");
    // Columns appear in the map's iteration order. For example, {ID:"int", NAME:"varchar(20)"} on
    // table T gives "create table T (ID int, NAME varchar(20))".
    return MessageFormat.format(SQL_createTable, tableName, FormUtil.join(col2def.entrySet().stream().map(e -> e.getKey().getColumnName() + " " + e.getValue()).iterator(), ", "));
  }
  
  /**
   * Returns an SQL statement for an insert statement with the given table and (positional) parameters
   * @param tableName The name of the table.
   * @param columnCount The number (count) of columns to insert. Must be positive.
   * @return an SQL statement for an insert statement with the given table and (positional) parameters
   */
  protected static final String getSqlInsert(String tableName, int columnCount) {
    StringUtil.checkNotBlankX(tableName, "table name");
    // Zero or negative counts are rejected, because "values ()" is not a valid insert.
    if (columnCount < 1) throw new IllegalArgumentException("column count " + columnCount);
    // There is one placeholder per column. For example, table T with 3 columns gives "insert into
    // T values (?, ?, ?)".
    return MessageFormat.format(SQL_insert, tableName, FormUtil.join(Iterators.limit(CollectionsUtil.infiniteSingleValueIterator("?"), columnCount), ", "));
  }
  
  /**
   * Returns an SQL statement for an update statement with the given table.
   * @param tableName The name of the table.
   * @param columns The columns to set. Must not be empty.
   * @return an SQL statement for an update statement with the given table.
   */
  protected static final <C extends TableColumn> String getSqlUpdate(String tableName, Set<C> columns) {
    StringUtil.checkNotBlankX(tableName, "table name");
    Objects.requireNonNull(columns, "table columns");
    if (columns.isEmpty()) throw new IllegalArgumentException("No table columns");
    // For example, columns A and B give "update T set A = ?, B = ?". Callers append their own
    // where clause, with its arguments after the set arguments.
    final String columnNames= FormUtil.join(columns.stream().map(TableColumn::getColumnName).map(columnName -> columnName + " = ?").iterator(), ", ");
    return MessageFormat.format(SQL_update, tableName, columnNames);
  }
  
  /**
   * Returns an SQL statement for an delete statement with the given table.
   * @param tableName The name of the table.
   * @return an SQL statement for an delete statement with the given table.
   */
  protected static final String getSqlDelete(String tableName) {
    StringUtil.checkNotBlankX(tableName, "table name");
    // No where clause is added here; without one appended, every row would be affected.
    return MessageFormat.format(SQL_delete, tableName);
  }
  
  /**
   * Returns the SQL string to apply a limit clause for the given max.
   * @param max The max number of results to allow. If less than 1, no limit is applied.
   * @return the SQL string to apply a limit clause for the given max.
   */
  protected static final String getSqlFirstRowsClause(final int max) {
    // The value is formatted as a String so that MessageFormat does not group digits; an int 1000
    // would otherwise render as "1,000". Max 0 or below gives an empty clause.
    return max > 0 ? SQL_firstRowsOnly.format(new String[] { String.valueOf(max) }) : "";
  }
  
  /**
   * Returns an SQL statement that defines an erase operation for the given table.
   * @param tableName The name of the table to drop.
   * @return an SQL statement that defines an erase operation for the given table.
   */
  protected static final String getSqlDropTable(final String tableName) {
    StringUtil.checkNotBlankX(tableName, "table name");
    return MessageFormat.format(SQL_drop, tableName);
  }
  /**
   * Returns an SQL statement that defines an drop index operation for the given index.
   * @param indexName The name of the index to drop.
   * @return an SQL statement that drops the given index.
   */
  protected static final String getSqlDropIndex(final String indexName) {
    StringUtil.checkNotBlankX(indexName, "index name");
    return MessageFormat.format(SQL_dropIndex, indexName);
  }
  /**
   * Returns an SQL statement that defines an alter table operation for the given table.
   * @param tableName The name of the table to alter.
   * @return an SQL statement that alters the given table.
   */
  protected static final String getSqlAlterTable(final String tableName) {
    StringUtil.checkNotBlankX(tableName, "table name");
    return MessageFormat.format(SQL_alterTable, tableName);
  }
  
  /**
   * Returns an SQL statement that creates an index with the default name for the given table and columns.
   * @param tableName The table on which this index should be created. It is the caller's responsibility to ensure that indexes are not created on the same table more often than needed.
   * @param columnNames the column names to include in this index.
   * @return an SQL statement for an index with the given properties.
   */
  protected static final String getSqlCreateDefaultIndex(String tableName, List<String> columnNames) {
    StringUtil.checkNotBlankX(tableName, "table name");
    if (CollectionsUtil.isNullOrEmpty(columnNames)) throw new IllegalArgumentException("No columns for index creation");
    // The default name is built from the same table and columns, so equal inputs give the same
    // index name.
    return getSqlCreateIndex(getDefaultIndexName(tableName, columnNames), tableName, columnNames);
  }
  /**
   * Returns the name of the default index with the given table and columns. Example: IDX_TABLE1_COL1_COL2.
   * @param tableName The table on which this index should be created. It is the caller's responsibility to ensure that indexes are not created on the same table more often than needed.
   * @param columnNames the column names to include in this index.
   * @return the name of the default index with the given table and columns. 
   */
  protected static final String getDefaultIndexName(String tableName, List<String> columnNames) {
    StringUtil.checkNotBlankX(tableName, "table name");
    if (CollectionsUtil.isNullOrEmpty(columnNames)) throw new IllegalArgumentException("No columns for index name");
    StringBuilder indexName= new StringBuilder(columnNames.size() * 10 + 20);
    indexName.append("IDX_").append(tableName).append('_');
    // For example, table T with columns A and B gives "IDX_T_A_B". Null column names are skipped.
    FormUtil.getNullSkippingJoiner('_').appendTo(indexName, columnNames);
    return indexName.toString();
  }
  
  /**
   * Returns an SQL statement that creates an index with the given name on the given table and columns.
   * @param indexNameWithSchema The index name to create. Should include schema if not default.
   * @param tableName The table on which this index should be created. It is the caller's responsibility to ensure that indexes are not created on the same table more often than needed.
   * @param columnNames the column names to include in this index.
   * @return an SQL statement for an index with the given properties.
   */
  protected static final String getSqlCreateIndex(String indexNameWithSchema, String tableName, List<String> columnNames) {
    StringUtil.checkNotBlankX(indexNameWithSchema, "index name");
    StringUtil.checkNotBlankX(tableName, "table name");
    if (CollectionsUtil.isNullOrEmpty(columnNames)) throw new IllegalArgumentException("No columns for index creation");
    return SQL_createIndex.format(new String[] { indexNameWithSchema, tableName, FormUtil.join(columnNames, ", ") });
  }
  
  /**
   * Returns the default auxiliary database connection provider of the current journal.
   * @return the connection provider.
   */
  protected static final JdbcUtil.ConnectionProvider getConnectionProvider() {
    // The connection provider is looked up again on each call, so it follows the current journal.
    return ServerConfiguration.getInstance().getServer().getCurrentJournal().getDefaultAuxiliaryDatabaseConnectionProvider();
  }
  
  /**
   * A code that defines the type of SQL connection this class will be running long-lived operations against. I.e. the DB type.
   */
  protected static final DatabaseConnectionType getDatabaseConnectionType() {
    return getConnectionProvider().getType();
  }
  
  /**
   * Invokes the given consumer once for each record that results from the given query.
   * @param sql The SQL string to query. Not null.
   * @param arguments Prepared statement arguments.
   * @param callback Consumer to receive each row.
   */
  protected static final void doQuery(String sql, List<PreparedStatementArgument> arguments, Consumer<? super Map<String, String>> callback) {
    doQuery(sql, arguments, callback, Timer.NO_OP);
  }
  /**
   * Invokes the given consumer once for each record that results from the given query.
   * @param sql The SQL string to query. Not null.
   * @param arguments Prepared statement arguments.
   * @param callback Consumer to receive each row.
   * @param timer A timer to measure statistics.
   */
  protected static final void doQuery(String sql, List<PreparedStatementArgument> arguments, Consumer<? super Map<String, String>> callback, Timer timer) {
    try (Resource running = timer.start()) {
      // The timer wraps the whole call, including getting a connection, and it is stopped even
      // when the query throws.
      JdbcUtil.doQuery(getConnectionProvider(), sql, arguments, callback); 
    }
  }
  
  /**
   * See {@linkplain JdbcUtil#singleTransaction}.
   * The backend DB is set by backend configuration, so we don't accept it as a param here.
   * @param tc The transaction callback to call.
   */
  protected static final void singleTransaction(JdbcUtil.TransactionCallback tc) {
    singleTransaction(tc, Timer.NO_OP);
  }
  
  /**
   * See {@linkplain JdbcUtil#singleTransaction}.
   * The backend DB is set by backend configuration, so we don't accept it as a param here.
   * @param tc The transaction callback to call.
   * @param timer A timer to measure statistics.
   */
  protected static final void singleTransaction(JdbcUtil.TransactionCallback tc, Timer timer) {
    try (Resource running = timer.start()) {
      JdbcUtil.singleTransaction(getConnectionProvider(), tc); 
    }
  }
  
  /**
   * Applies the given update statement.
   * @param sql The SQL string to query. Not null.
   * @param arguments Prepared statement arguments.
   * @return the result of the update.
   */
  protected static final UpdateStatementResult doUpdate(String sql, Iterable<? extends PreparedStatementArgument> arguments) {
    return doUpdate(sql, arguments, Timer.NO_OP);
  }
  /**
   * Applies the given update statement.
   * @param sql The SQL string to query. Not null.
   * @param arguments Prepared statement arguments.
   * @param timer A timer to measure statistics.
   * @return the result of the update.
   */
  protected static final UpdateStatementResult doUpdate(String sql, Iterable<? extends PreparedStatementArgument> arguments, Timer timer) {
    try (Resource running = timer.start()) {
      // SQLExceptions are turned into runtime exceptions here. The update operations later unwrap
      // them through throwExceptionForUpdate.
      return JdbcUtil.doUpdate(getConnectionProvider(), sql, arguments); 
    } catch (SQLException e) { throw JdbcUtil.getRuntimeExceptionFromQuery(e);
    }
  }
  
  /**
   * Applies the given update statement with multiple sets of arguments.
   * @param sql The SQL string to query. Not null.
   * @param input Iterator that describes the iterable collection of entries to insert.
   * @return the result of the batch update.
   */
  protected static final BatchUpdateStatementResult doBatchUpdate(String sql, JdbcUtil.BatchUpdateIteration<?> input) {
    return doBatchUpdate(sql, input, Timer.NO_OP);
  }
  /**
   * Applies the given update statement with multiple sets of arguments.
   * @param sql The SQL string to query. Not null.
   * @param input Iterator that describes the iterable collection of entries to insert.
   * @param timer A timer to measure statistics.
   * @return the result of the batch update.
   */
  protected static final BatchUpdateStatementResult doBatchUpdate(String sql, JdbcUtil.BatchUpdateIteration<?> input, Timer timer) {
    try (Resource running = timer.start()) {
      // Checked SQL failures are converted the same way as for single updates.
      return JdbcUtil.doBatchUpdate(getConnectionProvider(), sql, input); 
    } catch (SQLException e) { throw JdbcUtil.getRuntimeExceptionFromQuery(e);
    }
  }
  
  /**
   * See {@link JdbcUtil#doWithConnection}. 
   * Any exception recorded by the callback is re-thrown afterwards.
   * @param callback The callback to run.
   * @param timer A timer to measure statistics.
   */
  protected static final void doWithConnection(JdbcUtil.ConnectionCallback callback, Timer timer) {
    try (Resource running = timer.start()) { 
      JdbcUtil.doWithConnection(getConnectionProvider(), callback);
      // Exceptions that the callback recorded are rethrown only after the connection call returns,
      // so they also pass through the SQLException mapping.
      callback.throwException();
    } catch (final SQLException e)  { throw JdbcUtil.getRuntimeExceptionFromQuery(e);
    }
  }
  
  /**
   * Throws the correct exception for query operations.
   * @param e The exception to investigate - will always be thrown.
   */
  protected final static void throwExceptionForQuery(RuntimeException e) throws IOException {
    // This method never returns normally; every branch throws.
    Throwable cause= e.getCause();
    // The order matters: SQLTransientException is a subclass of SQLException, so it must be tested
    // first to map to a RequestTimeoutException rather than a plain IOException.
    if (cause instanceof IOException) { throw (IOException)cause;
    } else if (cause instanceof SQLTransientException) { throw new RequestTimeoutException();
    } else if (cause instanceof SQLException) { throw new IOException(cause);
    } else { throw e; }
  }
  /**
   * Throws the correct exception for update operations.
   * @param e The exception to investigate - will always be thrown.
   */
  protected final static void throwExceptionForUpdate(RuntimeException e) throws IOException {
    final Throwable cause= e.getCause();
    // Unlike the query variant, transient SQL failures are not treated specially here; they become
    // IOExceptions like any other SQLException.
    if (cause instanceof IOException) { throw (IOException)cause;
    } else if (cause instanceof SQLException) { throw new IOException(cause);
    } else { throw e; }
  }
  
  /**
   * Executes the given action. Does nothing if the action is null.
   * @param onCommit Action to run. Optional.
   */
  protected final static void runOnCommit(Runnable onCommit) {
    if (onCommit != null) onCommit.run();
  }
  
  /**
   * Returns the SELECT part of a query for the given columns of the given table.
   * @param tableName The name of the table.
   * @param columns The columns to select. If null or empty, all columns are selected.
   * @return the SELECT part of a query.
   */
  protected static final <C extends TableColumn> String getSqlQueryPart(String tableName, Set<C> columns) {
    StringUtil.checkNotBlankX(tableName, "table name");
    final String columnNames;
    // A null or empty set selects "*". Otherwise the columns are listed in the set's iteration
    // order, for example "select A, B from T".
    if (CollectionsUtil.isNullOrEmpty(columns)) {
      columnNames= "*";
    } else {
      columnNames= FormUtil.join(columns.stream().map(TableColumn::getColumnName).iterator(), ", ");
    }
    return MessageFormat.format(SQL_select, columnNames, tableName);
  }
  
  /** The status of the install/upgrade operation. */
  private volatile /*immutable*/ InstallActionStatus installActionStatus = InstallActionStatus.INIT;
  
  /**
   * Creates a new {@linkplain AbstractSqlDbRecordManager}.
   * Consits of logic for dealing with installations and upgrades, abstract over database type and so forth.
   */
  protected AbstractSqlDbRecordManager() { }
  
  /**
   * Returns the status of the current install action.
   * @return the status of the current install action.
   */
  public final InstallActionStatus getInstallActionStatus() { return installActionStatus; }
  
  /**
   * Logs the given message, prefixed with the class name.
   * @param msg The message to log.
   */
  protected final void log(String msg) {
    // The class name prefix is the runtime subclass, so logs can tell managers apart.
    Debug.log.println("[" + getClass().getName() + "] " + msg);
  }
  
  /**
   * Logs the given install action message as important info, prefixed with the class name.
   * @param msg The message to log.
   */
  protected final void logInstallAction(String msg) {
    Debug.logImportantInfo("[" + getClass().getName() + "] " + msg);
  }
  
  /**
   * Returns whether the installer ran  and was successful or not.
   * @return Whether the installer ran  and was successful or not.
   */
  public final boolean successfullyPerformedInstallationOrUpgrade() { return installActionStatus.performedActionSuccessfully(); }
  
  /**
   * Checks the installed version and performs a fresh installation or an upgrade, if needed.
   * @return the install action that was determined.
   */
  protected final InstallAction checkAndInstallIfNecessary() {
    final DatabaseConnectionType type= getDatabaseConnectionType();
    final JdbcUtil.SingleValueCollectorConsumer<Integer> callback= new SingleValueCollectorConsumer<>("TABCOUNT", NativeTypeConversion.STRING2INTEGER, 0);
    // The main table name is passed as a bound argument to the database-specific "is installed"
    // SQL. The callback reads the TABCOUNT column.
    doQuery(type.getIsInstalledPreparedStatementSql(), ImmutableList.of(JdbcUtil.getArgument(getMainTableName())), callback);
    // The collector defaults to 0 when no row is read, so an empty result also counts as "not
    // installed".
    if (callback.getValue() == 0) {
      // if there is no base one, clearly there is no others, so we will just create it.
      setInstallActionStatus(installActionStatus.withAction(InstallAction.FRESH));
      install(isVersionTableInstalled());
    } else {
      final int installedVersion= getInstalledVersion();
      // The subclass decides the action from the stored version. Zero means no version is
      // recorded.
      setInstallActionStatus(installActionStatus.withAction(getInstallAction(installedVersion)));
      switch (installActionStatus.getAction()) {
        case UPGRADE: upgrade(installedVersion   ); break;
        case FRESH  : install(isVersionTableInstalled()); break;
        // For NONE, nothing runs and the success value stays as it was.
        default:
      }
    }
    // The action is read back from the status field, which may have been replaced during install
    // or upgrade.
    return installActionStatus.getAction();
  }
  
  /** Assigns a new install action status. */
  private final void setInstallActionStatus(final InstallActionStatus newInstallActionStatus) {
    this.installActionStatus = newInstallActionStatus;
  }
  
  /**
   * Returns an SQL operation for deleting the version record.
   * @return an SQL operation for deleting the version record.
   */
  private final UpdateQueryOperation getDeleteVersionOperation() {
    final QueryOperationBuilder queryOpBuilder= new QueryOperationBuilder();
    queryOpBuilder.append(getSqlDelete(getVersionTableName()));
    // Only rows with VERSION above zero are deleted, and no arguments are bound.
    queryOpBuilder.append("where " + VERSION_TABLE_COLUMN.getColumnName() + " > 0");
    return queryOpBuilder.toUpdateQueryOperation(null);
  }
  
  /**
   * Returns an SQL insert string that sets the version.
   * @return an SQL insert string that sets the version.
   */
  private final String getInsertVersionSql() { return getSqlInsert(getVersionTableName(), 1); }
  /**
   * Returns an SQL string that will return the value of the version for the current table.
   * @return an SQL string that will return the value of the version for the current table.
   */
  private final String getGetVersionSql() {
    return getSqlQueryPart(getVersionTableName(), ImmutableSet.of(VERSION_TABLE_COLUMN));
  }
  
  /**
   * Returns whether the version table exists or not. Should only be called during installation.
   * @return Whether the version table exists or not.
   */
  private final boolean isVersionTableInstalled() {
    final DatabaseConnectionType type= getDatabaseConnectionType();
    final JdbcUtil.SingleValueCollectorConsumer<Integer> callback= new SingleValueCollectorConsumer<>("TABCOUNT", NativeTypeConversion.STRING2INTEGER, 0);
    doQuery(type.getIsInstalledPreparedStatementSql(), ImmutableList.of(JdbcUtil.getArgument(getVersionTableName())), callback);
    if (callback.getValue() == 0) { return false;
    } else { return true; }
  }
  
  /**
   * Returns the version that is currently installed. Zero is the default value when no version is recorded.
   * @return the version that is currently installed.
   */
  private final int getInstalledVersion() {
    final JdbcUtil.SingleValueCollectorConsumer<Integer> callback= new SingleValueCollectorConsumer<>(VERSION_TABLE_COLUMN.getColumnName(), NativeTypeConversion.STRING2INTEGER, 0);
    // The query has no arguments, so none are passed. If no row is read, the collector's default
    // of 0 is returned, which means no version is recorded.
    JdbcUtil.doQuery(getConnectionProvider(), getGetVersionSql(), null, callback);
    return callback.getValue();
  }
  /**
   * See {@link #install(int, boolean)}. Will create version table first, if needed.
   */
  private final void install(boolean versionTableInstalled) {
    final int currentVersion= getCurrentVersion();
    logInstallAction("installing version " + currentVersion + ".");
    // The start time is used to log the elapsed time of the installation.
    final long now= System.currentTimeMillis();
    // Version 0 selects the fresh-install path of install(int, boolean). Whether the version table
    // exists is queried again here.
    install(0, isVersionTableInstalled());
    logInstallAction("version " + currentVersion + " is now installed (" + DurationFormats.getFormattedDuration(System.currentTimeMillis() - now) + ").");
  }
  /**
   * See {@link #install(int, boolean)}. The arguments passed mean that the method will perform upgrade.
   * @param installedVersion See that method.
   */
  private final void upgrade(int installedVersion) {
    logInstallAction("upgrading from version " + installedVersion + " to " + getCurrentVersion() + ".");
    final long now= System.currentTimeMillis();
    // An upgrade always assumes that the version table exists, because a version could only be
    // read from it.
    install(installedVersion, true);
    logInstallAction("upgraded from version " + installedVersion + " to " + getCurrentVersion() + " (" + DurationFormats.getFormattedDuration(System.currentTimeMillis() - now) + ").");
  }
  
  /**
   * Performs an installation in a transaction. The base ({@linkplain #getMainTableName()}) table will be
   * dropped and re-created as needed, and have its version set to the current value.
   * @param installedVersion The currently installed version. Set to 0 to do a fresh installation.
   * @param versionTableInstalled Whether {@linkplain #getVersionTableName()} table exists or not.
   */
  private final void install(int installedVersion, boolean versionTableInstalled) {
    try {
      // The drop, the version rewrite, the create and the hook all run inside one transaction
      // callback.
      JdbcUtil.singleTransaction(getConnectionProvider(), new InstallationTransactionCallback(installedVersion, versionTableInstalled));
      // Success is recorded only after the transaction call returned without a runtime exception.
      setInstallActionStatus(installActionStatus.withSuccessStatus(true));
    } catch (final RuntimeException e) {
      // The failure is recorded before the exception is rethrown, so getInstallActionStatus
      // reports a run that failed.
      setInstallActionStatus(installActionStatus.withSuccessStatus(false));
      throw e;
    }
  }
  
  /**
   * Actual work class for {@link AbstractSqlDbRecordManager#install(int, boolean)}. Drops and creates
   * the main table and sets the version in the version table.
   */
  private final class InstallationTransactionCallback implements TransactionCallback {
    /**
     * The installed version. Will be zero when fresh install.
     */
    private final int installedVersion;
    private final boolean versionTableInstalled;
    /**
     * Creates a new {@linkplain InstallationTransactionCallback}.
     * @param installedVersion The currently installed version. Set to 0 to do a fresh installation.
     */
    private InstallationTransactionCallback(int installedVersion, boolean versionTableInstalled) {
      this.installedVersion = installedVersion;
      this.versionTableInstalled= versionTableInstalled;
    }
    @Override
    public final boolean notify(Connection conn) throws SQLException {
      // The order matters: the drop must come before the create for the same table name, and the
      // version is rewritten in the same transaction.
      dropMainIfNecessary(conn);
      
      setVersion(conn);
      
      createMainIfNecessary(conn);
      
      // now perform the hook call
      AbstractSqlDbRecordManager.this.onMainTableCreated(conn, installedVersion);
      
      // The callback always returns true whenever no exception was thrown.
      return true;
    }
    /**
     * Drops main table, if necessary
     * @param conn connection
     */
    private final void dropMainIfNecessary(Connection conn) throws SQLException {
      // This is the subclass's rule. Installed version 0 is passed on a fresh install.
      if (AbstractSqlDbRecordManager.this.mustDropMainTable(installedVersion)) {
        JdbcUtil.doUpdate(conn, getSqlDropTable(AbstractSqlDbRecordManager.this.getMainTableName()));
      }
    }
    /**
     * Installs or overwrites the version tracking.
     * @param conn connection
     */
    private final void setVersion(Connection conn) throws SQLException {
      // Zero means a fresh install. The version table is created only if it is missing, so that an
      // existing table is reused.
      if (installedVersion == 0) {
        if (!versionTableInstalled) {
          // The version table has a single column, VERSION, defined as "int not null".
          JdbcUtil.doUpdate(conn, getCreateVersionTableSql());
        }
      } else {
        // remove the old version record.
        JdbcUtil.doUpdate(conn, getDeleteVersionOperation().sql);
      }
      // always insert the current version.
      final List<PreparedStatementArgument> versionArgs= Collections.singletonList(JdbcUtil.getArgument(getCurrentVersion()));
      // This inserts a single positional value, for example "insert into T values (?)" with the
      // current version.
      JdbcUtil.doUpdate(conn, getInsertVersionSql(), versionArgs);
    }
    /**
     * Re-creates the main table, if necessary
     * @param conn connection
     */
    private final void createMainIfNecessary(Connection conn) throws SQLException {
      // By default this creates the table when version is below 1 or the table was just dropped,
      // so the drop and create stay paired.
      if (AbstractSqlDbRecordManager.this.mustCreateMainTable(installedVersion)) {
        JdbcUtil.doUpdate(conn, AbstractSqlDbRecordManager.this.getCreateMainTableSql());
      }
    }
  }
  
  /**
   * Must return the type of installation that is needed, based on the given installed version.
   * @param installedVersion The currently installed version. Zero means "uninstalled", essentially.
   * @return the type of installation that is needed, based on the given installed version.
   */
  protected abstract InstallAction getInstallAction(int installedVersion);
  
  /**
   * Whether the main SQL must be dropped for the given installed version.
   * @param installedVersion The currently installed version. Will be zero when fresh install.
   * @return Whether the main SQL must be dropped.
   */
  protected abstract boolean mustDropMainTable(final int installedVersion);
  
  /**
   * Whether the main SQL must be created for the given installed version. Default implementation returns true
   * when no version is installed or when the main table must be dropped.
   * @param installedVersion The currently installed version. Will be zero when fresh install.
   * @return Whether the main SQL must be created.
   */
  protected boolean mustCreateMainTable(final int installedVersion) { return installedVersion < 1 || mustDropMainTable(installedVersion) ? true : false; }
  
  /**
   * Returns the SQL to create the main table.
   */
  protected abstract String getCreateMainTableSql();
  
  /**
   * Returns the name of the main table.
   * All operations that result in an installation or upgrade will set the value in the version table
   * for the name from this method.
   */
  protected abstract String getMainTableName();
  
  /**
   * Returns the SQL to create version table generated by this utility.
   */
  private final String getCreateVersionTableSql() {
    return getSqlCreateTable(getVersionTableName(), ImmutableMap.of(VERSION_TABLE_COLUMN, "int not null"));
  }
  
  /**
   * Returns the name of the table where the version upgrade information for this Manager is stored. By default it is derived from the main table name and VERSION.
   * @return the name of the table where the version upgrade information for this Manager is stored.
   */
  protected String getVersionTableName() {
    // The version table name is derived from the main table name and VERSION through
    // SimplePropertyNameMapper.ns.
    return SimplePropertyNameMapper.ns(getMainTableName(), VERSION_TABLE_COLUMN.getColumnName());
  }

  /**
   * Returns the current upgrade version.
   */
  protected abstract int getCurrentVersion();
  
  /**
   * Hook that gets executed as part the install and upgrade transaction.
   * Any exception is re-thrown from {@link #install(int, boolean)} to terminate installation.
   * @param conn The connection.
   * @param installedVersion The current version.
   */
  protected void onMainTableCreated(Connection conn, int installedVersion) throws SQLException { /* optional */ }


}
