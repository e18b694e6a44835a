/*
 * Manages one main table plus a one-column version table on the engine's auxiliary database, and
 * builds the SQL strings and parameter lists that subclasses run against it. At startup a subclass
 * calls checkAndInstallIfNecessary, which checks whether the main table exists and reads the
 * stored version. The subclass then picks an InstallAction, and one transaction drops or creates
 * the main table and rewrites the version row. Queries are assembled by QueryOperationBuilder,
 * with AbstractWhereClauseBuilder turning a stack of visitor callbacks into a where clause. The
 * result is a Select or UpdateQueryOperation whose run methods go through the static
 * doQuery/doUpdate helpers and translate failures into IOException. Every static helper gets its
 * connections from getConnectionProvider.
 */
package core.traction.sdk.db;

import static com.bralatix.sdk.util.StringUtil.checkNotBlankX;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.BatchUpdateStatementResult;
import com.bralatix.sdk.db.JdbcType;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.db.JdbcUtil.BatchUpdateIteration;
import com.bralatix.sdk.db.JdbcUtil.ConnectionCallback;
import com.bralatix.sdk.db.JdbcUtil.ConnectionProvider;
import com.bralatix.sdk.db.JdbcUtil.PreparedStatementArgument;
import com.bralatix.sdk.db.JdbcUtil.SingleValueCollectorConsumer;
import com.bralatix.sdk.db.JdbcUtil.TransactionCallback;
import com.bralatix.sdk.db.UpdateStatementResult;
import com.bralatix.sdk.http.RequestTimeoutException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.QueryTreeVisitor;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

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
 * The only instance state is the install status; all SQL helpers are static and shared by every
 * subclass.
 */
public abstract class AbstractSqlDbRecordManager
{
   /**
    * These are MessageFormat patterns: {0}, {1} are replaced by the format arguments in order, so
    * select puts the column list first and the table name second.
    */
   private static final String SQL_createTable = "create table {0} ({1})";
   private static final String SQL_select = "select {0} from {1}";
   private static final String SQL_update = "update {0} set {1}";
   private static final String SQL_delete = "delete from {0}";
   private static final String SQL_insert = "insert into {0} values ({1})";
   private static final String SQL_drop = "drop table {0}";
   
   /**
    * Names one column of a managed table; getValue reads that column from a row map as delivered
    * to query callbacks, keyed by column name.
    */
   public static interface TableColumn
   {
      String getColumnName();
      default String getValue(Map<String, String> columnsForRow)
      {
         return columnsForRow.get(getColumnName());
      }
   }

   /**
    * The single column of the version table, used both when creating that table and when reading
    * the stored version back by name.
    */
   private static final TableColumn VERSION_TABLE_COLUMN = new TableColumn()
   {
      @Override public final String getColumnName()
      {
         return "VERSION";
      }
   };

   /**
    * JDBC escape clause that declares '!' as the LIKE escape character, so a literal % or _ in a
    * pattern argument is written as !% or !_.
    */
   public static final String SQL_escape = "{escape '!'}";
   public static final MessageFormat SQL_firstRowsOnly = new MessageFormat("fetch first {0} rows only");
   public static final MessageFormat SQL_nextRowsOnly = new MessageFormat("fetch next {0} rows only");

   public static final MessageFormat SQL_createIndex = new MessageFormat("create index {0} on {1} ({2})");
   public static final String SQL_dropIndex = "drop index {0}";

   public static final String SQL_alterTable = "alter table {0}";

   /**
    * NONE does no work; the other three select the branch taken in checkAndInstallIfNecessary.
    */
   public static enum InstallAction
   {
      NONE, UPGRADE, UPGRADE_CLEAN, FRESH;
   }

   /**
    * Immutable pair of the chosen action and its outcome; a null outcome means the install
    * transaction has not run yet.
    */
   public static final class InstallActionStatus
   {
      /**
       * Starting state before any check: no action, not run.
       */
      private static final InstallActionStatus INIT = new InstallActionStatus(InstallAction.NONE, null);

      private final InstallAction action;
      private final Boolean successful;

      private InstallActionStatus(InstallAction action, Boolean successful)
      {
         this.action = action;
         this.successful = successful;
      }

      public final InstallAction getAction()
      {
         return action;
      }

      public final boolean didFreshInstallation()
      {
         return action == InstallAction.FRESH;
      }

      public final boolean didUpgrade()
      {
         return action == InstallAction.UPGRADE || action == InstallAction.UPGRADE_CLEAN;
      }

      public final boolean hasRun()
      {
         if (successful == null) return false;
         else return true;
      }

      /**
       * NONE never counts as a success, even if an outcome has been recorded.
       */
      public final boolean performedActionSuccessfully()
      {
         if (action == InstallAction.NONE) return false;
         if (successful == null) return false;
         else return successful;
      }

      /**
       * Returns the same instance when nothing changes, so callers can replace the shared field
       * without allocating.
       */
      private final InstallActionStatus withAction(InstallAction newAction)
      {
         if (action == newAction) return this;
         else return new InstallActionStatus(newAction, successful);
      }

      /**
       * Keeps the action and only swaps the outcome; for example INIT with true becomes (NONE,
       * TRUE).
       */
      private final InstallActionStatus withSuccessStatus(boolean newSuccess)
      {
         final Boolean newSuccessObj = Boolean.valueOf(newSuccess);
         if (Objects.equals(successful, newSuccessObj)) return this;
         else return new InstallActionStatus(action, newSuccessObj);
      }
   }

   /**
    * Holds a finished SQL string and its arguments, whose order must match the order of the '?'
    * placeholders.
    */
   protected static abstract class QueryOperation
   {
      protected final String sql;
      protected final List<PreparedStatementArgument> args;

      protected QueryOperation(String sql, List<PreparedStatementArgument> args)
      {
         this.sql = sql;
         this.args = args;
      }

      @Override
      public final String toString()
      {
         return sql + " [args: " + StringUtil.join(args, ", ") + "]";
      }
   }

   @VisibleForTesting
   public static final class SelectQueryOperation extends QueryOperation
   {
      public SelectQueryOperation(String sql, List<PreparedStatementArgument> args)
      {
         super(sql, args);
      }
      
      /**
       * Runs on a connection from the shared provider; a RuntimeException carrying an SQL or IO
       * cause is translated into the IOException family.
       */
      public final void run(Consumer<? super Map<String, String>> callback, Timer timer) throws IOException
      {
         try
         {
            AbstractSqlDbRecordManager.doQuery(sql, args, callback, timer);
         }
         catch (RuntimeException e)
         {
            throwExceptionForQuery(e);
         }
      }
      
      /**
       * Runs on a connection the caller supplies and does not close here; the timer covers only
       * the query itself.
       */
      public final void run(
         Connection conn, final Consumer<? super Map<String, String>> callback, Timer timer
      ) throws IOException
      {
         try (final Resource runningTimer = timer.start())
         {
            JdbcUtil.doQuery(conn, sql, args, callback);
         }
         catch (SQLException e)
         {
            throw new IOException(e);
         }
         catch (RuntimeException e)
         {
            throwExceptionForQuery(e);
         }
      }
   }

   @VisibleForTesting
   public static final class UpdateQueryOperation extends QueryOperation
   {
      /**
       * Optional action run after a successful update; null means nothing to run.
       */
      private final Runnable onCommit;

      public UpdateQueryOperation(String sql, List<PreparedStatementArgument> args, Runnable onCommit)
      {
         super(sql, args);
         this.onCommit = onCommit;
      }

      /**
       * onCommit runs only after doUpdate returns normally, so a failed update never triggers it.
       */
      public final UpdateStatementResult run(Timer timer) throws IOException
      {
         try
         {
            final UpdateStatementResult result = AbstractSqlDbRecordManager.doUpdate(sql, args, timer);
            runOnCommit(onCommit);

            return result;
         }
         catch (RuntimeException e)
         {
            throwExceptionForUpdate(e);
            // throwExceptionForUpdate always throws; this line lets the method compile without a
            // return value on this path.
            throw new IllegalStateException();
         }
      }

      /**
       * This overload runs on the caller's connection and does not invoke onCommit.
       */
      public final UpdateStatementResult run(
         Connection conn, Timer timer
      ) throws IOException
      {
         try (final Resource runningTimer = timer.start())
         {
            return JdbcUtil.doUpdate(conn, sql, args);
         }
         catch (SQLException e)
         {
            throw new IOException(e);
         }
         catch (RuntimeException e)
         {
            // Uses the update translation, so a transient SQL failure here becomes a
            // plain IOException, like the other run method.
            throwExceptionForUpdate(e);
            throw new IllegalStateException();
         }
      }
   }

   /**
    * Accumulates SQL fragments and their arguments in step, so argument order follows fragment
    * order.
    */
   protected static final class QueryOperationBuilder
   {
      private final StringBuilder sql = new StringBuilder();
      private final List<PreparedStatementArgument> args = new ArrayList<>();

      public QueryOperationBuilder()
      {
         // void
      }

      public final void append(String sqlPart)
      {
         append(sqlPart, null);
      }

      /**
       * Blank fragments are ignored entirely, and a separator goes in front of each fragment
       * except the first. For example, appending "delete from T" and then "where X = ?" with one
       * argument gives "delete from T where X = ?" with that one argument.
       */
      public final void append(CharSequence sqlPart, List<PreparedStatementArgument> partArgs)
      {
         if (StringUtils.isBlank(sqlPart)) return;
         if (!sql.isEmpty()) appendSeparator(sql);

         sql.append(sqlPart);
         if (!CollectionsUtil.isNullOrEmpty(partArgs)) args.addAll(partArgs);
      }

      /**
       * Arguments are copied so later appends to this builder cannot change the operation already
       * produced.
       */
      public final SelectQueryOperation toSelectQueryOperation()
      {
         return new SelectQueryOperation(sql.toString(), ImmutableList.copyOf(args));
      }

      public final UpdateQueryOperation toUpdateQueryOperation(Runnable onCommit)
      {
         return new UpdateQueryOperation(sql.toString(), ImmutableList.copyOf(args), onCommit);
      }
   }

   /**
    * Common type for everything that can sit on the where-clause stack: operators and leaf
    * conditions.
    */
   protected static interface WhereClausePart
   {
      // marker interface
   }

   protected static abstract class OperationWhereClausePart implements WhereClausePart
   {
      /**
       * The SQL keyword written into the clause, such as "and", "or" or "not".
       */
      private final String operator;

      protected OperationWhereClausePart(String operator)
      {
         this.operator = operator;
      }

      @Override
      public final String toString()
      {
         return operator;
      }

      public final String getOperator()
      {
         return operator;
      }
   }
   
   protected static final class UnaryOperationWhereClausePart extends OperationWhereClausePart
   {
      public UnaryOperationWhereClausePart(String operator)
      {
         super(operator);
      }
   }

   protected static final class BinaryOperationWhereClausePart extends OperationWhereClausePart
   {
      public BinaryOperationWhereClausePart(String operator)
      {
         super(operator);
      }
   }

   /**
    * The constructor is private, so only classes nested in this file can extend it. Each leaf
    * supplies a condition fragment and the arguments for its placeholders.
    */
   protected static abstract class WhereLeafPart implements WhereClausePart
   {
      protected final String columnName;

      private WhereLeafPart(String columnName)
      {
         this.columnName = columnName;
      }

      @Override
      public final String toString()
      {
         return columnName + " (" + getClass().getSimpleName() + ")";
      }

      public abstract CharSequence getSql();
      public abstract List<PreparedStatementArgument> getArguments();
   }

   protected static final class WhereEqualsPart extends WhereLeafPart
   {
      private final PreparedStatementArgument arg;

      public WhereEqualsPart(String columnName, PreparedStatementArgument arg)
      {
         super(columnName);
         this.arg = arg;
      }

      @Override
      public final String getSql()
      {
         // Produces "COL = ?" with exactly one argument.
         return columnName + " = ?";
      }

      @Override
      public final List<PreparedStatementArgument> getArguments()
      {
         return ImmutableList.<PreparedStatementArgument>of(arg);
      }
   }

   protected static final class WhereInPart extends WhereLeafPart
   {
      private final List<PreparedStatementArgument> args;

      public WhereInPart(String columnName, List<PreparedStatementArgument> args)
      {
         super(columnName);
         this.args = args;
      }

      /**
       * Writes one placeholder per argument; with three arguments on column C the result is "C in
       * (?, ?, ?)".
       */
      @Override
      public final StringBuilder getSql()
      {
         final StringBuilder sql = new StringBuilder(60);
         
         sql.append(columnName);
         sql.append(" in (");
         StringUtil.getNullSkippingJoiner(", ").appendTo(
            sql,
            Iterables.limit(CollectionsUtil.infiniteSingleValueIterable("?"), args.size())
         );
         sql.append(')');
         
         return sql;
      }

      @Override
      public final List<PreparedStatementArgument> getArguments()
      {
         return args;
      }
   }

   protected static final class WhereLikePart extends WhereLeafPart
   {
      private final PreparedStatementArgument arg;

      public WhereLikePart(String columnName, PreparedStatementArgument arg)
      {
         super(columnName);
         this.arg = arg;
      }

      /**
       * Produces "COL like ? {escape '!'}", so the single argument is a LIKE pattern using '!' as
       * its escape character.
       */
      @Override
      public final StringBuilder getSql()
      {
         final StringBuilder sql = new StringBuilder(50);
         
         sql.append(columnName);
         sql.append(" like ? ");
         sql.append(SQL_escape);

         return sql;
      }

      @Override
      public final List<PreparedStatementArgument> getArguments()
      {
         return ImmutableList.<PreparedStatementArgument>of(arg);
      }
   }

   /**
    * Adds a space unless the buffer is empty or already ends in a space or '('. This is why "where
    * (" followed by a leaf gives "where (X = ?" and not "where ( X = ?".
    */
   public static final void appendSeparator(StringBuilder sql)
   {
      if (sql.isEmpty()) return;
      switch (sql.charAt(sql.length()-1))
      {
         case ' ':
         case '(':
            break;
         default:
            sql.append(' ');
            break;
      }
   }

   /**
    * Visitor callbacks push operators, and subclasses push leaf conditions via push. An operator
    * must be pushed after its operands, because it is popped first and then pops its children.
    */
   protected static abstract class AbstractWhereClauseBuilder implements QueryTreeVisitor
   {
      /**
       * Consumed by apply: every part is popped off while the clause is written.
       */
      private final Stack<WhereClausePart> parts = new Stack<>();
      private boolean applied = false;

      public AbstractWhereClauseBuilder()
      {
         // void
      }

      @Override public final void onAnd()
      {
         push(AND);
      }

      @Override public final void onOr()
      {
         push(OR);
      }

      @Override public final void onNot()
      {
         push(NOT);
      }

      protected final boolean isEmpty()
      {
         return parts.isEmpty();
      }

      /**
       * Usable once: applied is set in finally, so even a failed apply blocks a retry, and the
       * stack has already been drained.
       */
      public final void apply(QueryOperationBuilder queryOpBuilder)
      {
         if (applied)
         {
            throw new IllegalStateException("Already applied");
         }
         
         try
         {
            applyImpl(queryOpBuilder);
         }
         finally
         {
            applied = true;
         }
      }
      
      protected final void push(WhereClausePart part)
      {
         parts.push(part);
      }

      /**
       * Pops whole subtrees off the stack and writes them after "where ". For example, pushing
       * leaf A, leaf B, then AND yields "where (B = ? and A = ?)" with arguments [b, a].
       */
      private final void applyImpl(QueryOperationBuilder queryOpBuilder)
      {
         onBeforeApply();

         final StringBuilder whereClause = new StringBuilder(parts.size() * 20 + 50);
         final List<PreparedStatementArgument> whereArgs = new ArrayList<>();
         
         whereClause.append("where ");
         final int size = parts.size();
         while (!parts.empty())
         {
            try
            {
               applyPart(whereClause, whereArgs, parts.pop());
            }
            catch (EmptyStackException e)
            {
               // An empty stack mid-tree means an operator was pushed without enough operands
               // beneath it.
               throw new TractionRuntimeException("Not enough operands?", e);
            }
         }

         queryOpBuilder.append(whereClause, whereArgs);
      }

      /**
       * Runs before the stack is drained, so an override can still push parts.
       */
      protected void onBeforeApply()
      {
         // can override...
      }

      /**
       * Recursive writer. A unary part pops one child and wraps it as "not (...)". A binary part
       * pops two children and writes the later-pushed one first, inside parentheses. A leaf adds
       * its SQL and its arguments in the same order.
       */
      private final void applyPart(
         StringBuilder whereClause, List<PreparedStatementArgument> whereArgs, WhereClausePart part
      )
      {
         if (part instanceof UnaryOperationWhereClausePart)
         {
            WhereClausePart child = parts.pop();

            appendSeparator(whereClause);
            whereClause.append(((UnaryOperationWhereClausePart)part).getOperator());
            whereClause.append(" (");
            applyPart(whereClause, whereArgs, child);
            whereClause.append(')');
         }
         else if (part instanceof BinaryOperationWhereClausePart)
         {
            WhereClausePart child = parts.pop();
            
            appendSeparator(whereClause);
            whereClause.append('(');
            applyPart(whereClause, whereArgs, child);
            
            appendSeparator(whereClause);
            whereClause.append(((BinaryOperationWhereClausePart)part).getOperator());
      
            child = parts.pop();
            
            appendSeparator(whereClause);
            applyPart(whereClause, whereArgs, child);
            whereClause.append(')');
         }
         else if (part instanceof WhereLeafPart)
         {
            final WhereLeafPart castPart = (WhereLeafPart)part;
            
            appendSeparator(whereClause);
            whereClause.append(castPart.getSql());
            whereArgs.addAll(castPart.getArguments());
         }
         else
         {
            throw new IllegalArgumentException("Unrecognized term.");
         }
      }
   }

   /**
    * Shared operator instances; applyPart tells them apart by class, not by identity.
    */
   protected static final BinaryOperationWhereClausePart AND = new BinaryOperationWhereClausePart("and");
   protected static final BinaryOperationWhereClausePart OR = new BinaryOperationWhereClausePart("or");
   protected static final UnaryOperationWhereClausePart NOT = new UnaryOperationWhereClausePart("not");

   /**
    * When a TractionRuntimeException wraps a cause, the cause is reported directly so the init
    * failure is not double-wrapped.
    */
   protected static final void throwExceptionFromInit(final Exception initException)
   {
      if (initException instanceof TractionRuntimeException)
      {
         final Throwable cause = initException.getCause();
         if (cause != null)
         {
            throw new CannotInitializeException(cause);
         }
      }

      throw new CannotInitializeException(initException);
   }

   /**
    * Unwraps an SQLException cause so callers declaring SQLException see the original; any other
    * cause leaves e thrown unchanged.
    */
   protected static final void throwExceptionFromQuery(TractionRuntimeException e) throws SQLException
   {
      final Throwable cause = e.getCause();
      
      if (cause instanceof SQLException)
      {
         throw (SQLException)cause;
      }
      else
      {
         throw e;
      }
   }

   /**
    * Joins each column name with its definition in map iteration order. For example, T with {ID:
    * "int not null", NAME: "varchar(20)"} gives "create table T (ID int not null, NAME
    * varchar(20))".
    */
   protected static final <C extends TableColumn> String getSqlCreateTable(
      String tableName, Map<C, String> col2def
   )
   {
      checkNotBlankX(tableName, "table name");
      Objects.requireNonNull(col2def, "table column definitions");
      if (col2def.isEmpty())
      {
         throw new IllegalArgumentException("No table column definitions");
      }

      return MessageFormat.format(
         SQL_createTable,
         tableName,
         StringUtil.join(
            col2def.entrySet().stream().map(
               e -> e.getKey().getColumnName() + " " + e.getValue()
            ).iterator(),
            ", "
         )
      );
   }

   /**
    * One placeholder per column; for T and 3 the result is "insert into T values (?, ?, ?)".
    */
   protected static final String getSqlInsert(String tableName, int columnCount)
   {
      checkNotBlankX(tableName, "table name");
      if (columnCount < 1)
      {
         throw new IllegalArgumentException("column count " + columnCount);
      }

      return MessageFormat.format(
         SQL_insert,
         tableName,
         StringUtil.join(
            Iterators.limit(
               CollectionsUtil.infiniteSingleValueIterator("?"), columnCount
            ),
            ", "
         )
      );
   }

   /**
    * Produces "update T set A = ?, B = ?" with no where clause; callers append one through
    * QueryOperationBuilder if they need it.
    */
   protected static final <C extends TableColumn> String getSqlUpdate(String tableName, Set<C> columns)
   {
      checkNotBlankX(tableName, "table name");
      Objects.requireNonNull(columns, "table columns");
      if (columns.isEmpty())
      {
         throw new IllegalArgumentException("No table columns");
      }

      final String columnNames = StringUtil.join(
         columns.stream().map(TableColumn::getColumnName).map(columnName -> (columnName + " = ?")).iterator(),
         ", "
      );
      return MessageFormat.format(SQL_update, tableName, columnNames);
   }

   protected static final String getSqlDelete(String tableName)
   {
      checkNotBlankX(tableName, "table name");
      return MessageFormat.format(SQL_delete, tableName);
   }

   /**
    * The count is passed as a String so MessageFormat does not apply number grouping; 1000 stays
    * "1000". A max of 0 or below gives "", which QueryOperationBuilder.append skips as blank.
    */
   protected static final String getSqlFirstRowsClause(int max)
   {
      if (max > 0)
      {
         return SQL_firstRowsOnly.format(new String[]{String.valueOf(max)});
      }
      else
      {
         return "";
      }
   }

   protected static final String getSqlDropTable(String tableName)
   {
      checkNotBlankX(tableName, "table name");
      return MessageFormat.format(SQL_drop, tableName);
   }

   protected static final String getSqlDropIndexWithName(String indexName)
   {
      checkNotBlankX(indexName, "index name");
      return MessageFormat.format(SQL_dropIndex, indexName);
   }

   protected static final String getSqlAlterTable(String tableName)
   {
      checkNotBlankX(tableName, "table name");
      return MessageFormat.format(SQL_alterTable, tableName);
   }

   /**
    * Derives the index name from the table and columns, so a later getSqlDropDefaultIndex with the
    * same inputs targets the same index.
    */
   protected static final String getSqlCreateDefaultIndex(String tableName, List<String> columnNames)
   {
      checkNotBlankX(tableName, "table name");
      if (CollectionsUtil.isNullOrEmpty(columnNames))
      {
         throw new IllegalArgumentException("No columns for index creation");
      }
      
      return getSqlCreateIndex(
         getDefaultIndexName(tableName, columnNames), tableName, columnNames
      );
   }

   protected static final String getSqlDropDefaultIndex(String tableName, List<String> columnNames)
   {
      checkNotBlankX(tableName, "table name");
      if (CollectionsUtil.isNullOrEmpty(columnNames))
      {
         throw new IllegalArgumentException("No columns for index drop");
      }

      return getSqlDropIndexWithName(getDefaultIndexName(tableName, columnNames));
   }
   
   /**
    * For table T and columns [A, B] the name is "IDX_T_A_B"; null column names are skipped by the
    * joiner.
    */
   protected static final String getDefaultIndexName(String tableName, List<String> columnNames)
   {
      checkNotBlankX(tableName, "table name");
      if (CollectionsUtil.isNullOrEmpty(columnNames))
      {
         throw new IllegalArgumentException("No columns for index name");
      }
      
      final StringBuilder indexName = new StringBuilder(columnNames.size() * 10 + 20);
      
      indexName.append("IDX_");
      indexName.append(tableName);
      indexName.append('_');
      StringUtil.getNullSkippingJoiner('_').appendTo(indexName, columnNames);
      
      return indexName.toString();
   }

   /**
    * For IDX_T_A_B on T with [A, B] the result is "create index IDX_T_A_B on T (A, B)".
    */
   protected static final String getSqlCreateIndex(
      String indexName, String tableName, List<String> columnNames
   )
   {
      checkNotBlankX(indexName, "index name");
      checkNotBlankX(tableName, "table name");
      if (CollectionsUtil.isNullOrEmpty(columnNames))
      {
         throw new IllegalArgumentException("No columns for index creation");
      }

      return SQL_createIndex.format(
         new String[]{indexName, tableName, StringUtil.join(columnNames, ", ")}
      );
   }

   /**
    * Varargs form that builds the column list with the first column in front; ImmutableList
    * rejects null names.
    */
   protected static final String getSqlCreateDefaultIndex(
      String tableName, String firstColumnName, String... otherColumnNames
   )
   {
      final ImmutableList.Builder<String> columnNames = ImmutableList.builder();
      columnNames.add(firstColumnName);
      for (String otherColumnName : otherColumnNames)
      {
         columnNames.add(otherColumnName);
      }

      return getSqlCreateDefaultIndex(tableName, columnNames.build());
   }

   protected static final String getSqlDropDefaultIndex(
      String tableName, String firstColumnName, String... otherColumnNames
   )
   {
      final ImmutableList.Builder<String> columnNames = ImmutableList.builder();
      columnNames.add(firstColumnName);
      for (String otherColumnName : otherColumnNames)
      {
         columnNames.add(otherColumnName);
      }

      return getSqlDropDefaultIndex(tableName, columnNames.build());
   }

   /**
    * Looked up on every call, so each static helper uses whatever the engine currently provides.
    */
   protected static final ConnectionProvider getConnectionProvider()
   {
      return Engine.journal.getDefaultAuxiliaryDatabaseConnectionProvider();
   }

   protected static final JdbcType getJdbcType()
   {
      return getConnectionProvider().getType();
   }

   protected static final void doQuery(
      String sql, List<PreparedStatementArgument> arguments,
      Consumer<? super Map<String, String>> callback
   )
   {
      doQuery(sql, arguments, callback, Timer.NO_OP);
   }

   /**
    * The timer runs while the query and its callback work execute; query failures surface as
    * whatever RuntimeException JdbcUtil throws.
    */
   protected static final void doQuery(
      String sql, List<PreparedStatementArgument> arguments,
      Consumer<? super Map<String, String>> callback, Timer timer
   )
   {
      try (final Resource runningTimer = timer.start())
      {
         JdbcUtil.doQuery(getConnectionProvider(), sql, arguments, callback);   
      }
   }

   protected static final void singleTransaction(TransactionCallback callback)
   {
      singleTransaction(callback, Timer.NO_OP);
   }

   /**
    * The timer spans the whole transaction, including the callback's work on the connection.
    */
   protected static final void singleTransaction(TransactionCallback callback, Timer timer)
   {
      try (final Resource runningTimer = timer.start())
      {
         JdbcUtil.singleTransaction(getConnectionProvider(), callback);   
      }
   }

   protected static final UpdateStatementResult doUpdate(
      String sql, Iterable<? extends PreparedStatementArgument> arguments
   )
   {
      return doUpdate(sql, arguments, Timer.NO_OP);
   }

   /**
    * The timer is closed before a SQLException is converted, so conversion time is not counted.
    */
   protected static final UpdateStatementResult doUpdate(
      String sql, Iterable<? extends PreparedStatementArgument> arguments, Timer timer
   )
   {
      try
      {
         try (final Resource runningTimer = timer.start())
         {
            return JdbcUtil.doUpdate(getConnectionProvider(), sql, arguments);
         }
      }
      catch (SQLException e)
      {
         throw JdbcUtil.getRuntimeExceptionFromQuery(e);
      }
   }

   protected static final BatchUpdateStatementResult doBatchUpdate(
      String sql, BatchUpdateIteration<?> input
   )
   {
      return doBatchUpdate(sql, input, Timer.NO_OP);
   }

   /**
    * Same shape as doUpdate but sends the input as one batch on a single prepared statement.
    */
   protected static final BatchUpdateStatementResult doBatchUpdate(
      String sql, BatchUpdateIteration<?> input, Timer timer
   )
   {
      try
      {
         try (final Resource runningTimer = timer.start())
         {
            return JdbcUtil.doBatchUpdate(getConnectionProvider(), sql, input);
         }
      }
      catch (SQLException e)
      {
         throw JdbcUtil.getRuntimeExceptionFromQuery(e);
      }
   }

   /**
    * Once the connection work completes, the callback's throwException is called, so a failure the
    * callback captured is raised while the timer is still running.
    */
   protected static final void doWithConnection(ConnectionCallback callback, Timer timer)
   {
      try (final Resource runningTimer = timer.start())
      {
         JdbcUtil.doWithConnection(getConnectionProvider(), callback);
         callback.throwException();   
      }
      catch (SQLException e)
      {
         throw JdbcUtil.getRuntimeExceptionFromQuery(e);
      }
   }

   /**
    * An IO cause is rethrown as is. A transient SQL cause becomes RequestTimeoutException, and any
    * other SQL cause is wrapped in IOException. Anything else is rethrown unchanged.
    */
   protected static final void throwExceptionForQuery(RuntimeException e) throws IOException
   {
      final Throwable cause = e.getCause();

      if (cause instanceof IOException)
      {
         throw (IOException)cause;
      }
      else if (cause instanceof SQLTransientException)
      {
         throw new RequestTimeoutException();
      }
      else if (cause instanceof SQLException)
      {
         throw new IOException(cause);
      }
      else
      {
         throw e;
      }
   }

   /**
    * Like throwExceptionForQuery but without the transient-to-timeout case, so every SQL cause
    * becomes an IOException.
    */
   protected static final void throwExceptionForUpdate(RuntimeException e) throws IOException
   {
      final Throwable cause = e.getCause();

      if (cause instanceof IOException)
      {
         throw (IOException)cause;
      }
      else if (cause instanceof SQLException)
      {
         throw new IOException(cause);
      }
      else
      {
         throw e;
      }
   }

   protected static final void runOnCommit(Runnable onCommit)
   {
      if (onCommit != null) onCommit.run();
   }

   /**
    * A null or empty column set selects "*". Columns {A, B} on T give "select A, B from T".
    */
   protected static final <C extends TableColumn> String getSqlQueryPart(
      String tableName, Set<C> columns
   )
   {
      checkNotBlankX(tableName, "table name");
      
      final String columnNames;
      if (CollectionsUtil.isNullOrEmpty(columns))
      {
         columnNames = "*";
      }
      else
      {
         columnNames = StringUtil.join(
            columns.stream().map(TableColumn::getColumnName).iterator(),
            ", "
         );
      }

      return MessageFormat.format(SQL_select, columnNames, tableName);
   }

   /**
    * Volatile, so a status replaced during install is visible to other threads calling
    * getInstallActionStatus.
    */
   private volatile InstallActionStatus installActionStatus = InstallActionStatus.INIT;

   protected AbstractSqlDbRecordManager()
   {
      // void
   }

   public final InstallActionStatus getInstallActionStatus()
   {
      return installActionStatus;
   }

   public final boolean successfullyPerformedInstallationOrUpgrade()
   {
      return installActionStatus.performedActionSuccessfully();
   }

   protected final void log(String msg)
   {
      Debug.log.println("[" + getClass().getName() + "] " + msg);
   }

   protected final void logInstallAction(String msg)
   {
      Debug.logImportantInfo("[" + getClass().getName() + "] " + msg);
   }

   /**
    * The action is stored in the status before any work runs, so callers can read it even if the
    * install then fails. With no main table, FRESH is forced without asking the subclass.
    */
   protected final void checkAndInstallIfNecessary()
   {
      final int currentlyInstalledVersion;
      if (isMainTableInstalled())
      {
         currentlyInstalledVersion = getCurrentlyInstalledVersion();
         setInstallActionStatus(
            installActionStatus.withAction(getInstallAction(currentlyInstalledVersion))
         );
      }
      else
      {
         setInstallActionStatus(
            installActionStatus.withAction(InstallAction.FRESH)
         );
         currentlyInstalledVersion = 0; // i.e. no prior version installed...
      }

      switch (installActionStatus.getAction())
      {
         case UPGRADE:
            upgrade(currentlyInstalledVersion);
            break;

         case UPGRADE_CLEAN:
            upgradeClean(currentlyInstalledVersion);
            break;

         case FRESH:
            installFresh();
            break;
      
         default:
            break;
      }
   }

   protected abstract InstallAction getInstallAction(int currentlyInstalledVersion);
   protected abstract boolean mustDropExistingMainTable(int currentlyInstalledVersion);

   protected abstract String getCreateMainTableSql();
   protected abstract String getMainTableName();
   
   /**
    * Derived from the main table name, so each subclass gets its own version table.
    */
   protected String getVersionTableName()
   {
      return SimplePropertyNameMapper.ns(
         getMainTableName(), VERSION_TABLE_COLUMN.getColumnName()
      );
   }

   protected abstract int getLatestVersion();
   /**
    * Called inside the install transaction after the main table exists, with the version found
    * before the install.
    */
   protected void onMainTableCreated(
      Connection conn, int previouslyInstalledVersion
   ) throws SQLException
   {
      // can override...
   }

   /**
    * Uses the database-specific existence query with the table name as its only argument; no row
    * leaves the default 0, meaning not installed.
    */
   private final boolean isMainTableInstalled()
   {
      final JdbcType type = getJdbcType();
      final SingleValueCollectorConsumer<Integer> callback = new SingleValueCollectorConsumer<>(
         "TABCOUNT", NativeTypeConversion.STRING2INTEGER, 0
      );
      doQuery(
         type.getIsInstalledPreparedStatementSql(),
         ImmutableList.of(JdbcUtil.getArgument(getMainTableName())),
         callback
      );

      return callback.getValue() > 0;
   }

   private final void setInstallActionStatus(InstallActionStatus newInstallActionStatus)
   {
      installActionStatus = newInstallActionStatus;
   }

   /**
    * Produces "delete from <version table> where VERSION > 0", clearing the stored version before
    * the new one is inserted.
    */
   private final UpdateQueryOperation getDeleteVersionOperation()
   {
      final QueryOperationBuilder queryOpBuilder = new QueryOperationBuilder();
      queryOpBuilder.append(getSqlDelete(getVersionTableName()));
      queryOpBuilder.append(
         "where " + VERSION_TABLE_COLUMN.getColumnName() + " > 0"
      );
      
      return queryOpBuilder.toUpdateQueryOperation(null);
   }

   private final String getInsertVersionSql()
   {
      return getSqlInsert(getVersionTableName(), 1);
   }

   /**
    * Produces "select VERSION from <version table>".
    */
   private final String getGetVersionSql()
   {
      return getSqlQueryPart(
         getVersionTableName(),
         ImmutableSet.<TableColumn>of(VERSION_TABLE_COLUMN)
      );
   }

   private final boolean isVersionTableInstalled()
   {
      final JdbcType type = getJdbcType();
      final SingleValueCollectorConsumer<Integer> callback = new SingleValueCollectorConsumer<>(
         "TABCOUNT", NativeTypeConversion.STRING2INTEGER, 0
      );
      doQuery(
         type.getIsInstalledPreparedStatementSql(),
         ImmutableList.of(JdbcUtil.getArgument(getVersionTableName())),
         callback
      );

      if (callback.getValue() == 0) return false;
      else return true;
   }

   /**
    * Reads the VERSION column of the version table; if the table has no row the default 0 is
    * returned.
    */
   private final int getCurrentlyInstalledVersion()
   {
      final SingleValueCollectorConsumer<Integer> callback = new SingleValueCollectorConsumer<>(
         VERSION_TABLE_COLUMN.getColumnName(), NativeTypeConversion.STRING2INTEGER, 0
      );
      JdbcUtil.doQuery(
         getConnectionProvider(), getGetVersionSql(), null, callback
      );
      
      return callback.getValue();
   }

   /**
    * Passes false for the main table because the FRESH branch is only taken when it was not found.
    * The version table is probed because it can exist on its own, and then its rows are replaced
    * instead of creating it.
    */
   private final void installFresh()
   {
      final int targetVersion = getLatestVersion();
      logInstallAction("installing version " + targetVersion + ".");
      
      final long now = System.currentTimeMillis();
      installImpl(false, 0, isVersionTableInstalled());
      logInstallAction(
         "version " + targetVersion + " is now installed (" +
         DurationFormats.getFormattedDuration(System.currentTimeMillis() - now) + ")."
      );
   }

   private final void upgrade(int currentlyInstalledVersion)
   {
      final int targetVersion = getLatestVersion();
      logInstallAction(
         "upgrading from version " + currentlyInstalledVersion +
         " to " + targetVersion + "."
      );

      final long now = System.currentTimeMillis();
      // Re-checks the main table at this point, and the version table is taken as present.
      installImpl(isMainTableInstalled(), currentlyInstalledVersion, true);
      logInstallAction(
         "upgraded from version " + currentlyInstalledVersion +
         " to " + targetVersion + " (" +
         DurationFormats.getFormattedDuration(System.currentTimeMillis() - now) + ")."
      );
   }

   /**
    * Runs the same install sequence as upgrade; what differs per subclass is decided by
    * mustDropExistingMainTable.
    */
   private final void upgradeClean(int currentlyInstalledVersion)
   {
      final int targetVersion = getLatestVersion();
      logInstallAction(
         "upgrading from version " + currentlyInstalledVersion +
         " to " + targetVersion + "."
      );
      
      final long now = System.currentTimeMillis();
      installImpl(isMainTableInstalled(), currentlyInstalledVersion, true);
      logInstallAction(
         "upgraded from version " + currentlyInstalledVersion +
         " to " + targetVersion + " (" +
         DurationFormats.getFormattedDuration(System.currentTimeMillis() - now) + ")."
      );
   }

   /**
    * Records success only after the whole transaction returns. On a RuntimeException it records
    * failure and rethrows, so the status always reflects the last attempt.
    */
   private final void installImpl(
      boolean mainTableInstalled, int currentlyInstalledVersion, boolean versionTableInstalled
   )
   {
      try
      {
         JdbcUtil.singleTransaction(
            getConnectionProvider(),
            new InstallationTransactionCallback(
               mainTableInstalled, currentlyInstalledVersion, versionTableInstalled
            )
         );
         setInstallActionStatus(installActionStatus.withSuccessStatus(true));
      }
      catch (RuntimeException e)
      {
         setInstallActionStatus(installActionStatus.withSuccessStatus(false));
         throw e;
      }
   }

   /**
    * Carries the pre-install facts into the transaction; mainTableInstalled changes when the table
    * is dropped so the create step then runs.
    */
   private final class InstallationTransactionCallback implements TransactionCallback
   {
      private boolean mainTableInstalled;
      private final int currentlyInstalledVersion;
      private final boolean versionTableInstalled;

      private InstallationTransactionCallback(
         boolean mainTableInstalled, int currentlyInstalledVersion, boolean versionTableInstalled
      )
      {
         this.mainTableInstalled = mainTableInstalled;
         this.currentlyInstalledVersion = currentlyInstalledVersion;
         this.versionTableInstalled = versionTableInstalled;
      }

      /**
       * Order matters: dropping comes before creating so the new main table does not collide with
       * the old one. The version is written before the main table is created, and the hook runs
       * last, once the table exists.
       */
      @Override
      public final boolean notify(Connection conn) throws SQLException
      {
         dropMainIfNecessary(conn);
         setVersion(conn);
         createMainIfNecessary(conn);

         onMainTableCreated(conn, currentlyInstalledVersion);
         
         return true;
      }

      private final void dropMainIfNecessary(Connection conn) throws SQLException
      {
         // Only an existing table can be dropped; afterwards the flag is cleared so
         // createMainIfNecessary recreates it.
         if (mainTableInstalled && mustDropExistingMainTable(currentlyInstalledVersion))
         {
            JdbcUtil.doUpdate(conn, getSqlDropTable(getMainTableName()));
            mainTableInstalled = false;
         }
      }

      private final void setVersion(Connection conn) throws SQLException
      {
         // An existing version table is cleared of rows, and a missing one is created. Either way
         // exactly one row holding getLatestVersion is inserted next.
         if (versionTableInstalled)
         {
            // Only the SQL is used because the delete operation has no arguments.
            JdbcUtil.doUpdate(conn, getDeleteVersionOperation().sql);
         }
         else
         {
            JdbcUtil.doUpdate(conn, getCreateVersionTableSql());
         }
         
         final List<PreparedStatementArgument> versionArgs = Collections.singletonList(
            JdbcUtil.getArgument(getLatestVersion())
         );
         
         JdbcUtil.doUpdate(conn, getInsertVersionSql(), versionArgs);
      }
   
      private final void createMainIfNecessary(Connection conn) throws SQLException
      {
         if (!mainTableInstalled)
         {
            JdbcUtil.doUpdate(conn, getCreateMainTableSql());
         }         
      }
   }

   /**
    * Creates the version table with its single column, as "create table <version table> (VERSION
    * int not null)".
    */
   private final String getCreateVersionTableSql()
   {      
      return getSqlCreateTable(
         getVersionTableName(),
         ImmutableMap.<TableColumn, String>of(VERSION_TABLE_COLUMN, "int not null")
      );
   }
}
