package com.bralatix.sdk.db;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.util.CharBasedFilteringTextMapper;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.Socket;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Some simple utility functions related to JDBC
 */
public final class JdbcUtil {

  private JdbcUtil() {
  }

  /** Represents all columns in a {@code SELECT} statement. */
  public static final String COLUMNS_ALL = "*";

  /** Represents a DB NULL in a single token value, such as a JDBC query argument */
  public static final String NULL_VALUE_SYMBOL = "NULL";

  /** Scope variable holding the column values of the current query result row. */
  public static final String VAR_CURRENT_QUERY_RESULT = "db.query.result";

  /**
   * Get a new random JDBC ID
   *
   */
  public static final String newIdString() {
    // A fresh random UUID is produced on every call, in its 36-character text form.
    return UUID.randomUUID().toString();
  }

  /**
   * Attempt to parse a UUID from the given string value. If the string cannot be parsed as a UUID,
   * then this returns null (and if the string is non-blank, it will be logged).
   *
   * @param uuidSpec A string that might be a UUID specification.
   * @return A parsed UUID, or null if the string either empty (including blank string) or invalid
   */
  public static final UUID uuidFromString(String uuidSpec) {
    // Blank input is treated as absent and not logged; only non-blank input that fails to parse
    // produces a warning.
    if (StringUtils.isBlank(uuidSpec)) {
      return null;
    }
    try {
      return UUID.fromString(uuidSpec);
    } catch (RuntimeException e) {
      Debug.logWarning(Debug.jdbc, e, "Invalid UUID " + uuidSpec);
      return null;
    }
  }

  /**
   * A global SQL formatter for prettyprinting SQL.
   *
   */
  private static final SqlFormatter SQL_FORMATTER = new SqlFormatter(true,
      false,
      "\n",
      160,
      "        ",
      "    ");

  /**
   * Pretty-prints SQL.
   *
   * @param sql A string in SQL syntax to pretty print.
   * @return The given SQL in pretty printed form, or an empty string if {@code sql} is blank.
   */
  public static final String getPrettyPrintedSql(String sql) {
    if (StringUtils.isBlank(sql)) {
      return "";
    }
    return SQL_FORMATTER.getPrettyPrinted(sql);
  }

  /**
   * Pretty-prints SQL to a buffer.
   *
   * @param out An output stream to pretty print to.
   * @param sql A string in SQL syntax to pretty print.
   */
  public static final void prettyPrintSql(PrintWriter out, String sql) {
    if (StringUtils.isNotBlank(sql)) {
      SQL_FORMATTER.prettyPrint(out, sql);
    }
  }

  /**
   * Mapper for single quotation marks in SQL string literals. This is the mapper used by {@link #getSqlStringLiteral(String)} and {@link
   * #printSqlStringLiteral(PrintWriter, String)}. Without this mapper, string literals could not include single-quotation marks , because whenever the SQL
   * engine encountered a single-quotation as part of the string, it would believe it to be the terminating single-quotation of the string itself.
   *
   */
  private static final StringUtil.CharToStringMapper SINGLE_QUOTATION_MARK_MAPPER = new StringUtil.CharToStringMapper() {
    @Override
    public final String getReplacement(char c) {
      if (c == '\'') {
        return "''";
      }
      return null;
    }
  };

  /**
   * Formats a string for insertion into a string literal in an SQL statement by doubling single-quotation marks.
   *
   * @param val The value to format.
   * @return The value with each single-quotation mark doubled; the surrounding quotation marks are not added.
   *
   * @see #printSqlStringLiteral(PrintWriter, String)
   */
  public static final String getSqlStringLiteral(String val) {
    // Only single quotes are changed, e.g. "it's" becomes "it''s"; the caller adds the enclosing
    // quotes.
    return CharBasedFilteringTextMapper.replace(val, SINGLE_QUOTATION_MARK_MAPPER);
  }

  /**
   * Writes a string to an open writer for insertion into a string literal in an SQL statement.
   *
   * @param val The value to format.
   *
   * @see #getSqlStringLiteral(String)
   */
  public static final void printSqlStringLiteral(PrintWriter out, String val) {
    CharBasedFilteringTextMapper.replace(out, val, SINGLE_QUOTATION_MARK_MAPPER);
  }

  /**
   * Returns a new time stamp date format using the GMT time zone.
   */
  public static final DateFormat getTimeStampDateFormat() {
    DateFormat ret = DateFormats.getTimeStampFormat();
    // The format is set to GMT so that timestamps are read and written independently of the
    // server's default time zone.
    ret.setTimeZone(TimeZone.getTimeZone("GMT"));
    return ret;
  }

  /**
   * Function for mapping JDBC timestamp strings in GMT to java dates.
   *
   * @param dateSpec The date as a string as received from JDBC (i.e. "2003-05-01 17:11:32")
   * @param getDefault Supplies the value to return if {@code dateSpec} cannot be parsed.
   * @return The Java date representation of {@code dateSpec}, or the value of {@code getDefault} if {@code dateSpec} cannot be parsed.
   */
  public static final Date getParsedDate(String dateSpec, Supplier<Date> getDefault) {
    try {
      // A fresh format is created on each call, since DateFormat instances are not thread-safe.
      return new Date(getTimeStampDateFormat().parse(dateSpec).getTime());
    } catch (ParseException e) {
      // Only parse errors fall back to the default; a null dateSpec is not caught here.
      Debug.logWarning(Debug.jdbc, e, "Failed to parse date spec '" + dateSpec + "' according to GMT time stamp format");
      return getDefault.get();
    }
  }

  /**
   * Function for converting from a Java Date into a sql TimeStamp
   *
   * @param date A date to convert
   * @return The date as a JDBC-style timestamp object
   */
  public static final Timestamp date2timeStamp(Date date) {
    return new Timestamp(date.getTime());
  }

  private static final String VAR_LAST_SQL_EXCEPTION = "last.SQLException";


  /**
   * Runs a result-returning database query.
   *
   * @param statement A statement in which to execute the query.
   * @param sql The SQL query to execute; this must be the same SQL used to create the given {@code statement}.
   * @return A result set from this query.
   * @exception SQLException If an unhandled error is thrown by {@code statement}, such as invalid SQL.
   */
  public static final ResultSet getResultSet(Statement statement, String sql) throws SQLException {
    if (Debug.jdbc.enabled()) {
      Debug.jdbc.println("JDBC Query SQL:\n" + getPrettyPrintedSql(sql));
    }
    // The timer covers only execution; reading the returned rows happens after it has stopped.
    try (Resource runningTimer = queryTimer().start()) {
      if (statement instanceof PreparedStatement) {
        // For a prepared statement the sql argument is used only for logging; the statement
        // already carries its own SQL.
        return ((PreparedStatement) statement).executeQuery();
      } else {
        return statement.executeQuery(sql);
      }
    }
  }

  /**
   * Convenience function for performing an SQL query: substitutes the arguments into the prepared statement, runs it and passes a map of column names to
   * values for each result row to the callback.
   *
   * @param statement A statement in which to execute the query.
   * @param sql The SQL query to execute; this must be the same SQL used to create the given {@code statement}.
   * @param callback A callback notified for each result row.
   * @exception SQLException If the query or reading its results fails.
   */
  @Beta
  public static final void doQuery(PreparedStatement statement, String sql, Iterable<? extends PreparedStatementArgument> arguments,
      Consumer<? super Map<String, String>> callback) throws SQLException {
    // Parameters must be set before execution; the result set is not closed here.
    substituteParameters(statement, arguments.iterator());
    handleQueryResults(getResultSet(statement, sql), callback);
  }

  /**
   * Convenience function for performing an SQL query on a connection, passing a map of column names to values for each result row to the callback.
   *
   * @param conn The connection to execute the query in.
   * @param sql The SQL query to execute.
   * @param callback A callback notified for each result row.
   */
  @Beta
  public static final void doQuery(Connection conn, String sql, Iterable<? extends PreparedStatementArgument> arguments,
      Consumer<? super Map<String, String>> callback) throws SQLException {
    doQuery(createLocalPreparedStatementFactory(conn, sql, arguments), callback);
  }

  /**
   * Performs a JDBC query and returns the value of a single result column.
   *
   * @param conn The connection to perform the query
   * @param sql The SQL statement to perform.
   * @param columnName The name of the column of interest in the query.
   * @param converter Converts from the SQL value, represented as a {@link String}, into the value to return.
   * @return The converted column value from the last result row in which {@code columnName} is not null, or {@code null} if there is none.
   */
  @Beta
  public static final <T> T getSingleQueryResult(Connection conn, String sql, Iterable<? extends PreparedStatementArgument> arguments, String columnName,
      Function<? super String, ? extends T> converter) throws SQLException {
    SingleValueCollectorConsumer<T> singleValueCollector = new SingleValueCollectorConsumer<>(columnName, converter, null);
    doQuery(conn, sql, arguments, singleValueCollector);
    return singleValueCollector.getValue();
  }

  /**
   * Evaluates an SDL template that performs a query, then throws the last SQL error recorded in its scope, if any.
   *
   * @param callback If not {@code null}, set as the template's {@code *yield} variable.
   * @param functionSpec A script specification for the SDL template to evaluate.
   * @param variables If not {@code null}, variables to set for the evaluation.
   */
  public static final void doQuerySdl(Context context, User currentUser, Template callback, String functionSpec, Map<String, ?> variables)
      throws TractionRuntimeException {
    try {
      SdlEvaluator lookupSdl = context.getSdlFactory().createSdlEvaluator(context, functionSpec);
      // An unknown template name is rejected before any variable is set or anything is evaluated.
      if (!lookupSdl.isValid()) {
        throw new TractionRuntimeException("No such template '" + functionSpec + "'?");
      }
      if (variables != null) {
        lookupSdl.setVariables(variables);
      }
      if (callback != null) {
        lookupSdl.setVariable("*yield", callback);
      }
      if (currentUser != null) {
        lookupSdl.getScope().setCurrentUser(currentUser);
      }
      lookupSdl.evalIgoringOutput();
      // The template's SQL errors do not propagate as exceptions; they are recorded in the scope
      // and rethrown here after evaluation.
      Exception sqlException = getLastError(lookupSdl.getScope());
      throwExceptionFromEvaluation(sqlException);
    } catch (IOException e) {
      Debug.logError(e, "Failed to evaluate SDL template " + functionSpec);
      throw TractionRuntimeException.fromException(e);
    }
  }

  private static final void throwExceptionFromEvaluation(Exception sqlException) {
    // No exception means the evaluation succeeded and nothing is thrown.
    if (sqlException == null) {
      // no error recorded
    } else if (sqlException instanceof RuntimeException) {
      throw (RuntimeException) sqlException;
    } else {
      throw TractionRuntimeException.fromException(sqlException);
    }
  }

  /**
   * Runs an SQL update.
   *
   * @param statement A statement in which to execute the update.
   * @param sql The SQL to execute; this must be the same SQL used to create the given {@code statement}.
   * @return A status code indicating the number of rows affected.
   */
  public static final int getUpdateResultStatusCode(Statement statement, String sql) throws SQLException {
    if (Debug.jdbc.enabled()) {
      Debug.jdbc.println("JDBC Update SQL:\n" + getPrettyPrintedSql(sql));
    }
    // Same timing rule as queries: only execution of the update is measured.
    try (Resource runningTimer = updateTimer().start()) {
      if (statement instanceof PreparedStatement) {
        return ((PreparedStatement) statement).executeUpdate();
      } else {
        return statement.executeUpdate(sql);
      }
    }
  }

  /**
   * Sets each of the given arguments as a parameter of the statement, in order, starting at parameter index 1.
   *
   * @param statement The statement to set parameters on.
   * @param arguments The arguments to set.
   */
  public static final void substituteParameters(PreparedStatement statement, Iterator<? extends PreparedStatementArgument> arguments) throws SQLException {
    // JDBC parameter indexes start at 1, so the first argument fills the first "?".
    int parameterIndex = 1;
    while (arguments.hasNext()) {
      arguments.next().setArgumentAsParameter(parameterIndex++, statement);
    }
  }

  /**
   * Convenience function for performing an SQL update with a prepared statement.
   *
   * @param statement The prepared statement to execute.
   * @param sql The SQL used to create {@code statement}.
   * @return A status code indicating the number of rows affected.
   */
  @Beta
  public static final int getUpdateResultStatusCode(PreparedStatement statement, String sql, Iterable<? extends PreparedStatementArgument> arguments)
      throws SQLException {
    substituteParameters(statement, arguments.iterator());
    return getUpdateResultStatusCode(statement, sql);
  }

  /**
   * Number of updates to batch at once in a batch update.
   */
  public static final int BATCH_UPDATE_SIZE = 500;

  /**
   * Convenience function for performing an SQL batch update, executing the batch every {@link #BATCH_UPDATE_SIZE} added commands.
   *
   * @param input An object that prepares the statement for each update to perform.
   * @param statement The ordinary statement or prepared statement in which to execute the updates.
   * @param sql The SQL to execute; this must be the same SQL used to create the given {@code statement}.
   * @return The status codes of all executed batches.
   */
  public static final <S extends Statement> int[] getUpdateResultStatusCodes(BatchUpdateIteration<S> input, S statement, String sql) throws SQLException {
    if (Debug.jdbc.enabled()) {
      Debug.jdbc.println("JDBC Batch Update SQL:\n" + getPrettyPrintedSql(sql));
    }
    // Only arguments for which handleNext returns true are added and counted, so skipped inputs
    // never cost a batch slot. With 1234 added commands the batch is executed three times, after
    // 500, 1000 and at the end with 234, and the status arrays of all three runs are concatenated
    // in order.
    int[] result = new int[0];
    try (Resource runningTimer = batchUpdateTimer().start()) {
      int counter = 0;
      while (input.hasNext()) {
        if (input.handleNext(statement)) {
          counter++;
          addBatch(statement, sql);
        }
        // This is checked on every pass, not only after an add, but since the counter is reset to
        // 0 after each run it fires once per 500 added commands. With a negative or zero
        // BATCH_UPDATE_SIZE it would never fire and everything would wait for the final run.
        if (counter == BATCH_UPDATE_SIZE) {
          int[] current = statement.executeBatch();
          result = ArrayUtils.addAll(result, current);
          counter = 0;
        }
      }
      // Runs the remainder. When no command was added at all, executeBatch is never called and an
      // empty array is returned.
      if (counter != 0) {
        int[] current = statement.executeBatch();
        result = ArrayUtils.addAll(result, current);
      }
    }
    return result;

  }

  /**
   * Appropriately adds a batch command to a statement.
   *
   * @param statement The statement to add a batch to.
   * @param sql The batch command to add.
   */
  public static final void addBatch(Statement statement, String sql) throws SQLException {
    if (statement instanceof PreparedStatement) {
      ((PreparedStatement) statement).addBatch();
    } else {
      statement.addBatch(sql);
    }
  }

  /**
   * Runs a query from the given statement factory and returns its result.
   */
  public static final QueryStatementResult getQueryResults(StatementFactory factory) {
    // Runs the statement with a result provider for queries; failures are kept in the returned
    // result and not thrown.
    StatementExecutor<QueryStatementResult> query = StatementExecutor.getInstance(factory, QueryStatementResultProvider.getInstance());
    query.run();
    return query.getResult();
  }

  /**
   * Runs an update from the given statement factory and returns its result.
   *
   * @param factory A factory for {@link Statement}s.
   */
  public static final UpdateStatementResult getUpdateResult(StatementFactory factory) {
    // Failures are recorded in the returned result and not thrown; use doUpdate to have them
    // rethrown.
    StatementExecutor<UpdateStatementResult> query = StatementExecutor.getInstance(factory, UpdateStatementResultProvider.getInstance());
    query.run();
    return query.getResult();
  }

  /**
   * Utility function to close the result-set provided.
   *
   * @param results The result set to close
   * @return {@code true} if {@code results} is either {@code null} or has been closed, or {@code false} if {@link ResultSet#close()} failed. If
   *         {@link ResultSet#close()} failed, then this has logged a warning.
   */
  public static final boolean closeResultSet(ResultSet results) {
    return closeResultSet(results, null);
  }

  /**
   * Utility function to close the result-set provided.
   *
   * @param results The result set to close
   * @param sql The SQL statement used to create the result set, or {@code null} if this didn't result from an SQL query (unusual but possible). Used for
   *        logging.
   * @return {@code true} if {@code results} is either {@code null} or has been closed, or {@code false} if {@link ResultSet#close()} failed. If
   *         {@link ResultSet#close()} failed, then this has logged a warning.
   */
  public static final boolean closeResultSet(ResultSet results, String sql) {
    // A null result set counts as already closed.
    if (results == null) {
      return true;
    }
    try {
      results.close();
      return true;
    } catch (SQLException e) {
      StringBuilder message = new StringBuilder();
      message.append("There was an unexpected error closing ResultSet");
      if (StringUtils.isNotBlank(sql)) {
        message.append(" - SQL statement: ");
        message.append(sql);
        message.append(")");
      }
      Debug.logWarning(Debug.jdbc, e, message.toString());
      return false;
    }
  }

  /**
   * Utility function to close the statement that created the result-set provided.
   *
   * @param results The result set whose {@link Statement} should be closed.
   * @return {@code false} if the {@link Statement} of {@code results} could not be retrieved (a warning is logged), otherwise {@code true}.
   */
  public static final boolean closeStatement(ResultSet results) {
    // Closing the statement also closes its result sets under JDBC rules; a failure in closing the
    // statement is logged by closeStatement(Statement) but still reports true here.
    if (results == null) {
      return true;
    }
    try {
      Statement s = results.getStatement();
      closeStatement(s);
      return true;
    } catch (SQLException e) {
      Debug.logWarning(Debug.jdbc, e, "There was an unexpected error attempting to retrieve the Statement to close");
      return false;
    }
  }

  /**
   * Utility function to close a statement
   *
   * @param statement The statement to close
   * @return {@code true} if the statement is {@code null} or was successfully closed, or {@code false} if there was an error closing the statement, in
   *         which case a warning is logged.
   */
  public static final boolean closeStatement(Statement statement) {
    if (statement == null) {
      return true;
    }
    try {
      statement.close();
      return true;
    } catch (SQLException e) {
      Debug.logWarning(Debug.jdbc, e, "There was an unexpected error attempting to close the Statement " + statement);
      return false;
    }
  }

  /**
   * Simple error handler: logs the error.
   *
   * @param e The exception that was thrown in this context
   * @param message A short message describing the failed operation
   * @param sql The SQL statement that caused it, or null if no statement
   */
  public static final void defaultHandleError(Exception e, String message, String sql) {
    JdbcUtil.defaultHandleError(e, message, sql, null);
  }

  /**
   * Simple error handler: records the exception as the last error of the scope (if both are given) and logs the error.
   *
   * @param e The exception that was thrown in this context
   * @param message A short message describing the failed operation
   * @param sql The SQL statement that caused it, or null if no statement
   * @param scope The current scope, or {@code null} if not rendering a template
   */
  public static final void defaultHandleError(Exception e, String message, String sql, Scope scope) {
    // Without a scope or an exception nothing is recorded, but the message is still logged.
    if (scope != null && e != null) {
      setLastError(scope, e);
    }
    logError(e, message, sql, scope);
  }

  /**
   * Simple warning handler: records the exception as the last error of the scope (if both are given) and logs a warning.
   *
   * @param e The exception that was thrown in this context
   * @param message A short message describing the failed operation
   * @param sql The SQL statement that caused it, or null if no statement
   * @param scope The current scope, or {@code null} if not rendering a template
   */
  public static final void defaultHandleWarning(Exception e, String message, String sql, Scope scope) {
    if (scope != null && e != null) {
      setLastError(scope, e);
    }
    logWarning(e, message, sql, scope);
  }

  /**
   * Logs an error for an operation that involved no known SQL.
   *
   * @see #logError(Exception, String, String, Scope)
   */
  public static final void logError(Exception e, String message) {
    logError(e, message, null, null);
  }

  /**
   * Logs an error without a scope.
   *
   * @see #logError(Exception, String, String, Scope)
   */
  public static final void logError(Exception e, String message, String sql) {
    JdbcUtil.logError(e, message, sql, null);
  }

  /**
   * Writes a short warning to the system-error PrintWriter and the full message to the error log.
   *
   * @param e The exception to log, or {@code null}
   * @param message A message to log indicating the exact operation attempted. If null or blank, this uses a default message about a database query or update.
   * @param sql The SQL that was used when this failed, or {@code null} if none
   * @param scope The current scope, or {@code null} if not rendering a template
   */
  public static final void logError(Exception e, String message, String sql, Scope scope) {
    // A blank message is replaced by a generic one, and any other message is trimmed before the
    // exception text is appended.
    if (StringUtils.isBlank(message)) {
      message = "TeamPage has encountered an error during a database query or update operation";
    } else {
      message = message.trim();
    }
    String exceptionMessage;
    if (e == null) {
      exceptionMessage = "[no detail available]";
    } else {
      exceptionMessage = e.getMessage() + " (Please see the log file for further details.)";
    }
    // The console gets only the short message; the SQL and stack trace go to the log.
    Debug.formatWarning(Debug.sysErrPrintWriter, null, message + " " + exceptionMessage);
    Debug.sysErrPrintWriter.flush();
    StringBuilder logMessage = new StringBuilder();
    logMessage.append(message);
    // The SQL and its surrounding explanation appear only when the SQL is known.
    if (sql != null) {
      if (e == null) {
        logMessage.append("\nAn error occurred during a JDBC query or update operation (or an attempt to handle the results of a query) using the following SQL statement:\n");
      } else {
        logMessage.append(": ");
        logMessage.append(e.getMessage());
        logMessage.append("\nThis error occurred during a JDBC query or update operation (or an attempt to handle the results of a query) using the following SQL statement:\n");
      }
      logMessage.append(getPrettyPrintedSql(sql));
      if (e != null) {
        logMessage.append("Exception details");
      }
    }
    Debug.logError(e, logMessage.toString(), scope);
  }

  /**
   * Write the given message to the TeamPage warning log.
   *
   * @param e The exception that was thrown, or {@code null} if this operation wasn't marked as an exception but we still want it logged as a warning
   * @param message A message to log indicating the exact operation attempted. If null or blank, this uses a default message about a database query or
   *        update.
   * @param sql The SQL that was used when this failed, or {@code null} if none
   * @param scope The current scope, or {@code null} if not rendering a template
   */
  public static final void logWarning(Exception e, String message, String sql, Scope scope) {
    // Same message rules as logError, but only the log is written, not the console.
    if (StringUtils.isBlank(message)) {
      message = "TeamPage has encountered an error during a database query or update operation";
    } else {
      message = message.trim();
    }
    StringBuilder logMessage = new StringBuilder();
    logMessage.append(message);
    if (sql != null) {
      if (e == null) {
        logMessage.append("\nAn error occurred during a JDBC query or update operation (or an attempt to handle the results of a query) using the following SQL statement:\n");
      } else {
        logMessage.append(": ");
        logMessage.append(e.getMessage());
        logMessage.append("\nThis error occurred during a JDBC query or update operation (or an attempt to handle the results of a query) using the following SQL statement:\n");
      }
      logMessage.append(getPrettyPrintedSql(sql));
      if (e != null) {
        logMessage.append("Exception details");
      }
    }
    Debug.logWarning(Debug.jdbc, e, logMessage.toString(), scope);
  }

  /**
   * Set the current query result in a given scope, both as the scope variable {@link #VAR_CURRENT_QUERY_RESULT} and as a "current" object of type
   * {@link QueryResultColumnValues}. Passing {@code null} clears both.
   *
   * @param scope
   * @param rowData The column-values of a row of a query result.
   */
  public static final void setCurrentQueryResult(Scope scope, Map<String, String> rowData) {
    // Null clears both the variable and the typed current object, so the two never disagree.
    if (rowData == null) {
      scope.clearLocalVariable(VAR_CURRENT_QUERY_RESULT);
      scope.removeCurrent(QueryResultColumnValues.class);
    } else {
      scope.setVariable(VAR_CURRENT_QUERY_RESULT, rowData);
      scope.setCurrent(QueryResultColumnValues.class, QueryResultColumnValues.createInstance(rowData));
    }
  }

  /**
   * Get the current query result in a given scope. See {@link #setCurrentQueryResult(Scope, Map)}.
   *
   * @param scope
   * @return The column-values of the current row of a query result, or {@code null} if none.
   */
  public static final QueryResultColumnValues getCurrentQueryResult(Scope scope) {
    return scope.getCurrent(QueryResultColumnValues.class);
  }

  /**
   * Set the last-occurring error in a given scope. This is read by {@link #doQuerySdl(Context, User, Template, String, Map)}.
   *
   * @param scope
   * @param e The exception, or {@code null} to clear it.
   */
  public static final void setLastError(Scope scope, Exception e) {
    // Stored as a global variable, so an error recorded in a nested scope is visible to doQuerySdl
    // on the outer scope.
    scope.setGlobalVariable(VAR_LAST_SQL_EXCEPTION, e);
  }

  /**
   * Get the last-occurring exception in a given scope and clears this. See {@link #setLastError(Scope, Exception)}.
   *
   * @param scope
   */
  public static final Exception getLastError(Scope scope) {
    // Reading clears the value, so an error is reported once and a later evaluation in the same
    // scope does not see a stale error.
    Exception ret = scope.getGlobalVariable(VAR_LAST_SQL_EXCEPTION, Exception.class);
    // clear the error otherwise it will be returned multiple times
    setLastError(scope, null);
    return ret;
  }

  /**
   * Restore the initial connection settings. Unlike {@link #restoreConnectionSettings(Connection, int, boolean)}, this accepts {@code null} settings in
   * order to leave them alone.
   *
   * @param conn Connection for which to restore settings; if {@code null}, nothing happens.
   * @param txIsolationLevel If not {@code null}, the transaction isolation level to restore.
   * @param autoCommit If not {@code null}, the auto-committing setting to restore.
   */
  private static final void restoreConnectionSettingsObj(Connection conn, Integer txIsolationLevel, Boolean autoCommit) {
    if (conn == null) {
      return;
    }
    // Auto-commit is restored first, the reverse of the order in changeConnectionSettings. Each
    // step is tried on its own, so one failure does not skip the other.
    if (autoCommit != null) {
      try {
        conn.setAutoCommit(autoCommit);
      } catch (Exception e) {
        Debug.logWarning(Debug.jdbc, e, "Failed to set the auto-commit mode to " + autoCommit);
      }
    }
    if (txIsolationLevel != null) {
      try {
        conn.setTransactionIsolation(txIsolationLevel);
      } catch (Exception e) {
        Debug.logWarning(Debug.jdbc, e, "Failed to set the transaction isolation level to " + txIsolationLevel);
      }
    }
  }

  /**
   * Restore the initial connection settings.
   *
   * @param conn The connection to reset
   * @param txIsolationLevel The initial isolation level
   * @param autoCommit Whether or not auto-commit was initially on
   */
  public static final void restoreConnectionSettings(Connection conn, int txIsolationLevel, boolean autoCommit) {
    if (conn == null) {
      return;
    }
    // Failures are only logged, because this runs during cleanup where throwing would hide the
    // original error.
    try {
      conn.setAutoCommit(autoCommit);
    } catch (Exception e) {
      Debug.logWarning(Debug.jdbc, e, "Failed to set the auto-commit mode to " + autoCommit);
    }
    try {
      conn.setTransactionIsolation(txIsolationLevel);
    } catch (Exception e) {
      Debug.logWarning(Debug.jdbc, e, "Failed to set the transaction isolation level to " + txIsolationLevel);
    }
  }

  /**
   * Convenience function for handling the results of an SQL query.
   *
   * @param result The output of the query.
   * @param callback A callback notified of each row of the query results.
   * @exception SQLException If there's an unexpected error reading the results.
   */
  public static final void handleQueryResults(QueryStatementResult result, Consumer<? super Map<String, String>> callback) throws SQLException {
    handleQueryResults(result.getResults(), callback);
  }

  /**
   * Convenience function for handling the results of an SQL query. For each row, a {@link Map} from column names to values is passed to
   * {@code callback}. This does not close {@code resultSet}.
   *
   * @param resultSet The results to read.
   * @param callback A callback notified of each row of the query results.
   * @exception SQLException If there's an unexpected error reading from {@code resultSet}.
   */
  public static final void handleQueryResults(ResultSet resultSet, Consumer<? super Map<String, String>> callback) throws SQLException {
    ResultSetMetaData m = resultSet.getMetaData();
    int numcols = m.getColumnCount();
    // Each row gets its own map, so a callback may keep it after returning.
    while (resultSet.next()) {
      Map<String, String> h = new HashMap<>();
      for (int i = 1; i <= numcols; i++) {
        // Keys come from getColumnName, so two result columns with the same name collapse into one
        // entry, the later column winning. SQL NULL is stored as a null value.
        h.put(m.getColumnName(i), resultSet.getString(i));
      }
      callback.accept(h);
    }
  }

  /**
   * Rollback the connection no matter what it's current state is.
   *
   * @param conn The connection to rollback
   * @return {@code true} if {@code conn} is {@code null} or the rollback succeeded
   */
  public static final boolean rollbackConnection(Connection conn) {
    if (conn == null) {
      return true;
    }
    try {
      conn.rollback();
      return true;
    } catch (Exception e) {
      // Logged at info level since a rollback may fail simply because there was nothing to roll
      // back.
      Debug.logInfo(Debug.jdbc, e, "Rollback failed (this may or may not indicate an interesting condition)");
      return false;
    }
  }

  /**
   * Rollback the connection no matter what it's current state is and then release it.
   *
   * @param conn The connection to rollback
   * @return The result of {@link #releaseConnection(Connection)}
   */
  public static final boolean rollbackAndReleaseConnection(Connection conn) {
    // The connection is released even when the rollback fails.
    rollbackConnection(conn);
    return releaseConnection(conn);
  }

  /**
   * Convenience function for closing/releasing a connection no matter what it's current state is.
   *
   * @param conn The connection to release
   * @return {@code true} if the connection is {@code null} or is successfully closed, or {@code false} if there was an exception attempting to close the
   *         connection (a warning is logged).
   */
  public static final boolean releaseConnection(Connection conn) {
    if (conn == null) {
      return true;
    }
    try {
      Debug.jdbc.println("releaseConnection for ", conn);
      conn.close();
      return true;
    } catch (SQLException e) {
      Debug.logWarning(Debug.jdbc, e, "Failed to release connection " + conn);
      return false;
    }
  }

  /**
   * Performs a single serializable, non-auto-committing transaction on a connection from the provider and commits it. The connection settings are restored
   * and the connection is released afterwards; any exception is passed to {@link TransactionCallback#handleError(Exception)}.
   *
   * @param connProvider The provider of JDBC connections
   * @param callback A callback to perform this transaction.
   */
  public static final void singleTransaction(ConnectionProvider connProvider, TransactionCallback callback) throws TractionRuntimeException {
    try {
      Connection conn = connProvider.getConnection();
      Runnable restoreConnSettings = null;
      try {
        // If changing the settings throws, restoreConnSettings stays null and the finally block
        // only releases the connection. The commit happens only when notify returns normally; its
        // boolean result is ignored.
        restoreConnSettings = changeConnectionSettings(conn, Connection.TRANSACTION_SERIALIZABLE, false);
        callback.notify(conn);
        conn.commit();
      } finally {
        if (restoreConnSettings != null) {
          rollbackConnection(conn);
          restoreConnSettings.run();
        }
        releaseConnection(conn);
      }
    } catch (Exception e) {
      callback.handleError(e);
    }
  }

  /**
   * Creates an argument from a parameter type name (e.g. {@code "VARCHAR"}) and a value.
   *
   * @return The argument, or {@code null} if the type name is not recognized.
   */
  public static final PreparedStatementArgument getArgumentFromTypeAndValue(String typeName, Object value) {
    // Type names are resolved by ObjectsUtil.enumFromString against the constant names, e.g.
    // "INT", "BIGINT", "VARCHAR"; anything unrecognised yields null and no argument.
    return getArgumentFromTypeAndValue(PreparedStatementParameterType.fromString(typeName), value);
  }

  private static final PreparedStatementArgument getArgumentFromTypeAndValue(PreparedStatementParameterType type, Object value) {
    if (type == null) {
      return null;
    }
    // Null values become a typed SQL NULL before the switch, so the converters below never see
    // null except in the ARRAY branch, which is never reached with null.
    if (useNullArgument(type, value)) {
      return new NullArgument(type.getParameterTypeCode());
    }
    return switch (type) {
      case INT -> new IntegerArgument(getInteger(value));
      case BIGINT -> new BigIntegerArgument(getLong(value));
      case DOUBLE -> new DoubleArgument(getDouble(value));
      case BOOLEAN -> new BooleanArgument(getBoolean(value));
      // String types are trimmed, so leading and trailing whitespace is never stored through this
      // path.
      case CHAR -> new CharArgument(value.toString().trim());
      case VARCHAR -> new VarcharArgument(value.toString().trim());
      case DATE -> new DateArgument(getDate(value));
      case TIMESTAMP -> new TimestampArgument(getTimestamp(value));
      case CLOB -> new ClobArgument(value.toString().trim());
      case BLOB -> new BlobArgument(getInputStreamForBlob(value));
      case DECIMAL -> new DecimalArgument(getDecimal(value));
      case ARRAY -> {
        Debug.logWarning("This JDBC driver may not support array arguments.");
        // An array whose component type is not recognised falls back to VARCHAR as its element
        // type name.
        yield new ArrayArgument((Object[]) value);
      }
    };
  }

  /**
   * A value is set as SQL NULL if it is {@code null}, or, for types other than {@code VARCHAR}, if it reads {@code "NULL"} (ignoring case).
   */
  private static final boolean useNullArgument(PreparedStatementParameterType type, Object value) {
    if (value == null) {
      return true;
    }
    // VARCHAR is exempt so that the literal text "NULL" can be stored as a string. For every other
    // type, including CHAR and CLOB, " null " or "Null" after trimming becomes SQL NULL.
    if (type != PreparedStatementParameterType.VARCHAR && "NULL".equalsIgnoreCase(value.toString().trim())) {
      return true;
    }
    return false;
  }

  /**
   * Creates arguments from parallel lists of type names and values; entries with unrecognized type names are skipped.
   */
  public static final List<PreparedStatementArgument> getArgumentsFromTypesAndValues(List<String> typeNames, List<?> values) {
    List<PreparedStatementArgument> ret = new ArrayList<>();
    // Pairs are taken up to the shorter list, and extra entries in the longer one are ignored. An
    // entry skipped for an unknown type name moves every later argument one parameter index
    // earlier.
    int sz = Math.min(typeNames.size(), values.size());
    for (int i = 0; i < sz; i++) {
      PreparedStatementArgument arg = getArgumentFromTypeAndValue(typeNames.get(i), values.get(i));
      if (arg != null) {
        ret.add(arg);
      }
    }
    return ret;
  }

  /**
   * Creates arguments whose parameter types are derived from the Java types of the values.
   */
  @Beta
  public static final List<PreparedStatementArgument> getArguments(Iterable<?> values) {
    List<PreparedStatementArgument> ret = new ArrayList<>();
    for (Object value : values) {
      // A null value maps to VARCHAR and then to a NULL argument typed VARCHAR. An unhandled Java
      // type with the VARCHAR default is sent as its trimmed toString().
      ret.add(getArgumentFromTypeAndValue(PreparedStatementParameterType.fromValueType(value), value));
    }
    return ret;
  }

  /**
   * Creates an argument whose parameter type is derived from the Java type of the value.
   */
  @Beta
  public static final PreparedStatementArgument getArgument(Object value) {
    return getArgumentFromTypeAndValue(PreparedStatementParameterType.fromValueType(value), value);
  }

  private static final int getInteger(Object value) {
    if (value instanceof Number) {
      // Numbers are narrowed with intValue, so a Long beyond the int range wraps silently; strings
      // are parsed strictly and fail instead.
      return ((Number) value).intValue();
    }
    try {
      return Integer.parseInt(value.toString().trim());
    } catch (NumberFormatException e) {
      throw new TractionRuntimeException("Could not convert " + value + " to an integer.", e);
    }
  }

  private static final long getLong(Object value) {
    if (value instanceof Number) {
      // Numbers other than Long are widened; a Double is truncated toward zero, e.g. 2.9 becomes
      // 2.
      return ((Number) value).longValue();
    }
    try {
      return Long.parseLong(value.toString().trim());
    } catch (NumberFormatException e) {
      throw new TractionRuntimeException("Could not convert " + value + " to a long.", e);
    }
  }

  private static final double getDouble(Object value) {
    try {
      return Double.parseDouble(value.toString().trim());
    } catch (NumberFormatException e) {
      throw new TractionRuntimeException("Could not convert " + value + " to a double.", e);
    }
  }

  private static final boolean getBoolean(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    // Non-Boolean values are parsed from text, and text that stringToBoolean cannot read gives
    // false rather than an error.
    return NativeTypeConversion.stringToBoolean(value.toString().trim(), false);
  }

  private static final InputStream getInputStreamForBlob(Object value) {
    return switch (value) {
      // The null case is never reached from getArgumentFromTypeAndValue, which turns null into a
      // NULL argument first.
      case null -> InputStream.nullInputStream();
      case InputStream inputStream -> inputStream;
      // Strings are stored as their UTF-8 bytes.
      case String s -> IOUtil.getStringAsUtf8InputStream(s);
      default -> throw new TractionRuntimeException("Could not convert " + value + " to an InputStream for a Blob argument.");
    };
  }

  private static final BigDecimal getDecimal(Object value) {
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
      // Integral boxes are converted through longValue, which is exact for all of them.
      return BigDecimal.valueOf(((Number) value).longValue());
    }
    if (value instanceof Double || value instanceof Float) {
      // BigDecimal.valueOf(double) goes through Double.toString, so 0.1 becomes 0.1 rather than
      // its full binary expansion.
      return BigDecimal.valueOf(((Number) value).doubleValue());
    }
    try {
      // Other values, including BigInteger and numeric strings, are parsed from their trimmed
      // text, e.g. "1.50" keeps scale 2.
      return new BigDecimal(value.toString().trim());
    } catch (NumberFormatException e) {
      throw new TractionRuntimeException("Could not convert " + value + " to a decimal (java.math.BigDecimal).", e);
    }
  }

  /**
   * Numbers and numeric strings are taken as milliseconds since the epoch.
   */
  private static final java.sql.Date getDate(Object value) {
    if (value instanceof java.sql.Date) {
      return (java.sql.Date) value;
    }
    if (value instanceof Date) {
      return new java.sql.Date(((Date) value).getTime());
    }
    // Anything other than a Date is read as milliseconds since the epoch in UTC, e.g. 86400000 or
    // "86400000" is 1970-01-02T00:00Z.
    return new java.sql.Date(getLong(value));
  }

  private static final Timestamp getTimestamp(Object value) {
    if (value instanceof Timestamp) {
      return (Timestamp) value;
    }
    if (value instanceof Date) {
      return new Timestamp(((Date) value).getTime());
    }
    // Strings must be in the form yyyy-[m]m-[d]d hh:mm:ss[.f...], e.g. "2003-05-01 17:11:32";
    // other text makes Timestamp.valueOf throw IllegalArgumentException, which is not wrapped.
    return Timestamp.valueOf(value.toString().trim());
  }

  private static final Timer queryTimer() {
    return MultiTimer.forMeterAndStatsCounter(Meter.jdbcQuery, Stats.jdbcQuery);
  }

  private static final Timer updateTimer() {
    return MultiTimer.forMeterAndStatsCounter(Meter.jdbcUpdate, Stats.jdbcUpdate);
  }

  private static final Timer batchUpdateTimer() {
    return MultiTimer.forMeterAndStatsCounter(Meter.jdbcBatchUpdate, Stats.jdbcBatchUpdate);
  }

  /**
   * A connection instance with special behavior, mostly for metering. These are returned by {@link #getMeteredConnection(Connection)}.
   *
   */
  private static final class MeteredConnection extends ForwardingConnection implements Connection {
    private final Connection wrapped;
    private final Resource runningTimer;

    private MeteredConnection(Connection wrapped) {
      this.wrapped = wrapped;
      // Timing starts at wrapping, so the measured span runs from getMeteredConnection to close().
      this.runningTimer = Meter.jdbcConnection.getTimer().start();
    }

    @Override
    protected final Connection delegate() {
      return wrapped;
    }

    @Override
    public final void close() throws SQLException {
      // The timer stops even when closing the wrapped connection throws, so the metered duration
      // is always ended.
      try {
        super.close();
      } finally {
        runningTimer.close();
      }
    }
  }

  /**
   * A statement factory working on a connection and SQL given by the caller.
   */
  private static abstract class AbstractLocalStatementFactory extends AbstractStatementFactory {

    private final Connection conn;
    private final String sql;

    private AbstractLocalStatementFactory(Connection conn, String sql, int maxResultsPerFetch) {
      super(maxResultsPerFetch);
      this.conn = conn;
      this.sql = sql;
    }

    /**
     * The connection comes from the caller, who also keeps ownership and closes it.
     */
    @Override
    public final void connect() {
      // the connection is supplied by the caller
    }

    @Override
    protected final String getInitSql() {
      return this.sql;
    }

    @Override
    protected final Connection getConnection() {
      return conn;
    }

  }

  /**
   * A factory of prepared statements on a given connection. Instances are created by
   * {@link JdbcUtil#createLocalPreparedStatementFactory(Connection, String, Iterable, int)}.
   *
   */
  private static final class LocalPreparedStatementFactory extends AbstractLocalStatementFactory {

    private final Iterable<? extends PreparedStatementArgument> arguments;

    private LocalPreparedStatementFactory(Connection conn, String sql, Iterable<? extends PreparedStatementArgument> arguments, int maxResultsPerFetch) {
      super(conn, sql, maxResultsPerFetch);
      this.arguments = arguments;
    }

    @Override
    protected final boolean usePreparedStatement() {
      return true;
    }

    @Override
    protected final Iterator<? extends PreparedStatementArgument> getArgumentIterator() {
      // A null argument list means a statement without parameters.
      if (arguments == null) {
        return Collections.emptyIterator();
      }
      return arguments.iterator();
    }


  }

  /**
   * A factory of ordinary statements on a given connection.
   */
  private static final class LocalOrdinaryStatementFactory extends AbstractLocalStatementFactory {

    private LocalOrdinaryStatementFactory(Connection conn, String sql, int maxResultsPerFetch) {
      super(conn, sql, maxResultsPerFetch);
    }

    @Override
    protected final boolean usePreparedStatement() {
      return false;
    }

    @Override
    protected final Iterator<? extends PreparedStatementArgument> getArgumentIterator() {
      return Collections.emptyIterator();
    }
  }

  /**
   * Arguments set themselves on a statement, so typed conversion happens once at creation and not
   * at execution.
   */
  public static interface PreparedStatementArgument {
    public void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException;
  }

  public static interface BatchUpdateIteration<S extends Statement> {

    public boolean hasNext();

    /**
     * Returns true when it added parameters for one command, which the caller then adds to the
     * batch; false skips this input.
     */
    public boolean handleNext(S s) throws SQLException, NoSuchElementException;
  }

  public static interface ConnectionProvider {

    public JdbcType getType();

    public Connection getConnection() throws SQLException;
  }

  /**
   * Callback performing the work of a transaction on an open connection.
   */
  public static interface TransactionCallback {

    /**
     * Performs the work of the transaction.
     *
     * @param conn An open, active database conn.
     * @return true if the operation was successful.
     */
    public boolean notify(Connection conn) throws SQLException;

    /**
     * Handles an exception thrown while running the transaction. By default, this wraps it in an unchecked exception and throws that.
     */
    public default void handleError(Exception e) throws TractionRuntimeException {
      throw TractionRuntimeException.fromException(e);
    }
  }

  /**
   * A template that handles the current row of a query's results.
   */
  public static abstract class ResultRowCallbackTemplate implements Template {
    /**
     * Passes the current query result row of the scope to {@link #handleRow(Scope, Map)}.
     */
    @Override
    public final void eval(Scope s, PrintWriter o) throws IOException {
      // Rows are handed over through the scope, so this fails when the template runs outside a
      // result row.
      Map<String, String> rowData = getCurrentQueryResult(s);
      if (rowData == null) {
        throw new IllegalArgumentException("No column data for this row.");
      }
      handleRow(s, rowData);
    }

    /**
     * Handle a single row of data from a query's results.
     *
     * @param s The query's scope.
     * @param rowData A map representing the current row of the result-set, with column names as keys.
     */
    protected abstract void handleRow(Scope s, Map<String, String> rowData);
  }

  /**
   * Types of {@link PreparedStatement} parameters, each with its JDBC type code from {@link java.sql.Types}.
   */
  private static enum PreparedStatementParameterType {

    INT(java.sql.Types.INTEGER),
    BIGINT(java.sql.Types.BIGINT),
    DOUBLE(java.sql.Types.DOUBLE),
    BOOLEAN(java.sql.Types.BOOLEAN),
    CHAR(java.sql.Types.CHAR),
    VARCHAR(java.sql.Types.VARCHAR),
    DATE(java.sql.Types.DATE),
    TIMESTAMP(java.sql.Types.TIMESTAMP),
    CLOB(java.sql.Types.CLOB),
    BLOB(java.sql.Types.BLOB),
    DECIMAL(java.sql.Types.DECIMAL),
    ARRAY(java.sql.Types.ARRAY);

    private final int parameterTypeCode;

    /**
     *
     * @param parameterTypeCode A JDBC parameter type code, e.g. {@link java.sql.Types}.{@code VARCHAR}.
     */
    private PreparedStatementParameterType(int parameterTypeCode) {
      this.parameterTypeCode = parameterTypeCode;
    }

    /**
     * Returns the JDBC parameter type code corresponding to the parameter type name, e.g. {@link java.sql.Types}.{@code VARCHAR}.
     */
    public final int getParameterTypeCode() {
      return this.parameterTypeCode;
    }

    /**
     * Returns the parameter type based on the given name, e.g. {@code "VARCHAR"}.
     */
    public static final PreparedStatementParameterType fromString(String name) {
      return fromString(name, null);
    }

    /**
     * Returns the parameter type based on the given name, e.g. {@code "VARCHAR"}.
     */
    public static final PreparedStatementParameterType fromString(String name, PreparedStatementParameterType defaultValue) {
      return ObjectsUtil.enumFromString(PreparedStatementParameterType.class, name, defaultValue);
    }

    /**
     *
     * @return An approximate parameter type for the given value. If {@code value} is {@code null} then
     * {@link #VARCHAR} is returned since it can be used to set a {@code null} value.
     */
    public static final PreparedStatementParameterType fromValueType(Object value) {
      return fromValueType(value, VARCHAR);
    }

    /**
     *
     * @return An approximate parameter type for the given value.
     */
    public static final PreparedStatementParameterType fromValueType(Object value, PreparedStatementParameterType defaultType) {
      // Since java.sql.Timestamp and java.sql.Date extend java.util.Date, every date-like value,
      // including a Timestamp, maps to DATE here.
      switch (value) {
        case null -> {
          return defaultType;
        }
        case Boolean ignored -> {
          return BOOLEAN;
        }
        case Date ignored -> {
          return DATE;
        }
        case Long ignored -> {
          return BIGINT;
        }
        case BigDecimal ignored -> {
          return DECIMAL;
        }
        default -> {
        }
      }
      // Types not caught above, such as Integer, Double, String, InputStream and arrays, are
      // resolved here; anything else gets the default type.
      return fromApproximateValueType(value, defaultType);
    }

    private static final PreparedStatementParameterType fromApproximateValueType(Object value, PreparedStatementParameterType defaultType) {
      if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
        return INT; // (assumes that values larger than these will be longs or bigLongs)
      } else if (value instanceof Double || value instanceof Float) {
        return DOUBLE;
      } else if (value instanceof String) {
        return stringTypeFromValue((String) value);
      } else if (value instanceof InputStream) {
        // always assumes blob if input stream given; if this is actually a clob then the caller
        // should use String instead
        return BLOB;
      } else if (value instanceof Object[]) {
        return ARRAY;
      } else {
        // unhandleable value type
        return defaultType;
      }
    }

    /**
     * Returns an appropriate parameter type given the component type of the array. For string arrays, this is {@link #CLOB} if one of the first 25
     * strings is longer than 8000 characters, otherwise {@link #VARCHAR}. For unhandled array types this returns {@code defaultType}.
     */
    public static final PreparedStatementParameterType fromArrayValueType(Object[] array, PreparedStatementParameterType defaultType) {
      if (array instanceof Boolean[]) {
        return BOOLEAN;
      } else if (array instanceof Date[]) {
        return DATE;
      } else if (array instanceof Long[]) {
        return BIGINT;
      } else if (array instanceof BigDecimal[]) {
        return DECIMAL;
      } else if (array instanceof Integer[] || array instanceof Short[] || array instanceof Byte[]) {
        return INT;
      } else if (array instanceof Double[] || array instanceof Float[]) {
        return DOUBLE;
      } else if (array instanceof String[]) {
        String[] strings = (String[]) array;
        int sz = ArrayUtils.getLength(strings);
        // Only the first 25 elements are inspected, so a long string further along does not switch
        // the type to CLOB.
        for (int i = 0; i < sz && i < 25; i++) {
          if (StringUtils.length(strings[i]) > 8000) {
            return CLOB;
          }
        }
        return VARCHAR;
      } else if (array instanceof InputStream[]) {
        // assume BLOBS and not CLOBS here
        return BLOB;
      } else {
        return defaultType;
      }
    }

    /**
     * Returns {@link #CLOB} for strings longer than 8000 characters, otherwise {@link #VARCHAR}.
     */
    public static final PreparedStatementParameterType stringTypeFromValue(String value) {
      // The threshold is strict: exactly 8000 characters is still VARCHAR, 8001 is CLOB.
      if (value.length() > 8000) {
        return CLOB;
      } else {
        return VARCHAR;
      }
    }
  }

  /**
   * A null argument.
   *
   *
   */
  private static final class NullArgument implements PreparedStatementArgument {

    /** A JDBC parameter type code, such as {@link java.sql.Types#VARCHAR}. */
    private final int parameterTypeCode;

    /**
     * Creates a {@code NULL} argument.
     *
     * @param parameterTypeCode A JDBC parameter type code, such as {@link java.sql.Types#VARCHAR}.
     */
    private NullArgument(int parameterTypeCode) {
      this.parameterTypeCode = parameterTypeCode;
    }

    @Override
    public final void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException {
      s.setNull(parameterIndex, this.parameterTypeCode);
    }

    @Override
    public final String toString() {
      return "NULL arg";
    }
  }

  /**
   * An argument of a certain type, represented by a Java object.
   *
   *
   */
  private static abstract class AbstractArgument<T> implements PreparedStatementArgument {
    protected final T value;

    protected AbstractArgument(T value) {
      this.value = value;
    }
  }

  /**
   * An integer argument.
   *
   *
   */
  private static final class IntegerArgument extends AbstractArgument<Integer> {

    private IntegerArgument(Integer value) {
      super(value);
    }

    @Override
    public final void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException {
      s.setInt(parameterIndex, this.value);
    }

    @Override
    public final String toString() {
      return "INT arg";
    }
  }

  private static final class BigIntegerArgument extends AbstractArgument<Long> {

    private BigIntegerArgument(Long value) {
      super(value);
    }

    @Override
    public final void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException {
      s.setLong(parameterIndex, this.value);
    }

    @Override
    public final String toString() {
      return "BIGINT arg";
    }
  }

  private static final class DoubleArgument extends AbstractArgument<Double> {

    private DoubleArgument(Double value) {
      super(value);
    }

    @Override
    public final void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException {
      s.setDouble(parameterIndex, this.value);
    }

    @Override
    public final String toString() {
      return "DOUBLE arg";
    }
  }

  private static final class BooleanArgument extends AbstractArgument<Boolean> {

    private BooleanArgument(Boolean value) {
      super(value);
    }

    @Override
    public final void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException {
      s.setBoolean(parameterIndex, this.value);
    }

    @Override
    public final String toString() {
      return "BOOLEAN arg";
    }
  }

  private static final class CharArgument extends AbstractArgument<String> {

    private CharArgument(String value) {
      super(value);
    }

    @Override
    public final void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException {
      s.setString(parameterIndex, this.value);
    }

    @Override
    public final String toString() {
      return "CHAR arg";
    }
  }

  private static final class VarcharArgument extends AbstractArgument<String> {

    private VarcharArgument(String value) {
      super(value);
    }

    @Override
    public final void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException {
      s.setString(parameterIndex, this.value);
    }

    @Override
    public final String toString() {
      return "VARCHAR arg";
    }
  }

  private static final class DateArgument extends AbstractArgument<java.sql.Date> {

    private DateArgument(java.sql.Date value) {
      super(value);
    }

    @Override
    public final void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException {
      s.setDate(parameterIndex, this.value);
    }

    @Override
    public final String toString() {
      return "DATE arg";
    }
  }

  private static final class TimestampArgument extends AbstractArgument<Timestamp> {

    private TimestampArgument(Timestamp value) {
      super(value);
    }

    @Override
    public final void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException {
      s.setTimestamp(parameterIndex, this.value);
    }

    @Override
    public final String toString() {
      return "TIMESTAMP arg";
    }
  }

  private static final class ClobArgument extends AbstractArgument<String> {

    private ClobArgument(String value) {
      super(value);
    }

    @Override
    public final void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException {
      s.setString(parameterIndex, this.value);
    }

    @Override
    public final String toString() {
      return "CLOB arg";
    }
  }

  private static final class BlobArgument extends AbstractArgument<InputStream> {

    private BlobArgument(InputStream value) {
      super(value);
    }

    @Override
    public final void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException {
      s.setBlob(parameterIndex, this.value);
    }

    @Override
    public final String toString() {
      return "BLOB arg";
    }
  }

  private static final class DecimalArgument extends AbstractArgument<BigDecimal> {

    private DecimalArgument(BigDecimal value) {
      super(value);
    }

    @Override
    public final void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException {
      s.setBigDecimal(parameterIndex, this.value);
    }

    @Override
    public final String toString() {
      return "DECIMAL arg";
    }
  }

  private static final class ArrayArgument extends AbstractArgument<Object[]> {

    private final PreparedStatementParameterType type;

    private ArrayArgument(Object[] value) {
      super(value);
      // The element type is fixed at construction from the runtime array type, not from its
      // contents.
      this.type = PreparedStatementParameterType.fromArrayValueType(value, PreparedStatementParameterType.VARCHAR);
    }

    @Override
    public final void setArgumentAsParameter(int parameterIndex, PreparedStatement s) throws SQLException {
      Array arrayArg;
      try {
        // The enum constant name is passed as the SQL element type name, e.g. "VARCHAR" or "INT";
        // the driver must accept that spelling.
        arrayArg = s.getConnection().createArrayOf(this.type.name(), this.value);
      } catch (AbstractMethodError e) {
        throw new TractionRuntimeException("This JDBC driver apparently does not support the creation of java.sql.Array arguments.", e);
      }
      s.setArray(parameterIndex, arrayArg);
    }

    @Override
    public final String toString() {
      return "ARRAY arg";
    }
  }

  /**
   * Collects one column's value over all rows; the value given at construction is kept when no row
   * supplies one.
   */
  public static final class SingleValueCollectorConsumer<T> implements Consumer<Map<String, String>> {

    private final String columnName;
    private final Function<? super String, ? extends T> converter;
    private T value;

    public SingleValueCollectorConsumer(String columnName, Function<? super String, ? extends T> converter, T defaultValue) {
      super();
      this.columnName = columnName;
      this.converter = converter;
      this.value = defaultValue;
    }

    @Override
    public final void accept(Map<String, String> rowData) {
      // Rows without the column, or with SQL NULL in it, leave the previous value; the last row
      // with a non-null value wins.
      String valueStr = rowData.get(this.columnName);
      if (valueStr == null) {
        return;
      }
      // The converter runs once per matching row, and its result may itself be null.
      this.value = this.converter.apply(valueStr);
    }

    public final T getValue() {
      return value;
    }

  }

  /**
   * The SQL and input are requested when the transaction runs, not when the callback is created.
   */
  public static abstract class CommonBatchUpdateTransactionCallback<S extends Statement> implements TransactionCallback {

    @Override
    public final boolean notify(Connection conn) throws SQLException {
      doBatchUpdate(conn, getSql(), getBatchUpdateInput());
      return true;
    }

    protected abstract String getSql();

    protected abstract BatchUpdateIteration<S> getBatchUpdateInput();

  }

  private static final class BatchUpdateOperation<S extends Statement> extends ConnectionCallback {

    private final String sql;
    private final BatchUpdateIteration<S> input;
    private BatchUpdateStatementResult result;

    private BatchUpdateOperation(String sql, BatchUpdateIteration<S> input) {
      super();
      this.sql = sql;
      this.input = input;
    }

    @Override
    protected final void doWithConnection(Connection conn) throws SQLException {
      result = doBatchUpdate(JdbcUtil.createLocalPreparedStatementFactory(conn, sql, null), input);
    }

    public final BatchUpdateStatementResult getResult() throws SQLException {
      // Rethrows any failure from doWithConnection before the result is handed out; on failure the
      // result may still be null.
      throwException();
      return result;
    }
  }

  /**
   * Operation for {@link JdbcUtil#doWithConnection(JdbcUtil.ConnectionProvider, Consumer)} that keeps any exception thrown so it can be rethrown later.
   *
   */
  public static abstract class ConnectionCallback implements Consumer<Connection> {

    private SQLException sqlException;
    private RuntimeException runtimeException;

    /**
     * A Consumer cannot throw SQLException, so both kinds of failure are stored and rethrown later
     * through throwException(). Only the exception from the latest accept call is kept per kind.
     * If both kinds were stored, the SQLException wins.
     */
    @Override
    public final void accept(Connection conn) {
      try {
        doWithConnection(conn);
      } catch (SQLException e) {
        sqlException = e;
      } catch (RuntimeException e) {
        runtimeException = e;
      }
    }

    /**
     * Performs the desired connected operation.
     *
     * @param conn An open, active database conn.
     */
    protected abstract void doWithConnection(Connection conn) throws SQLException;

    /** Rethrows the exception thrown by the action. */
    public final void throwException() throws SQLException {
      if (sqlException != null) {
        throw sqlException;
      }
      if (runtimeException != null) {
        throw runtimeException;
      }
    }
  }

  /**
   * <p>
   * Commits a connection as batches reach their maximum size.
   * </p>
   * <p>
   * Each call of {@link #onOperation()} counts one operation; once the maximum batch size is reached the connection is committed. Remaining operations are
   * committed on {@link #close()}, unless there was an error.
   * </p>
   *
   */
  public static final class BatchCommitter implements AutoCloseable {

    /**
     * The connection that is committed.
     */
    private final Connection conn;

    /**
     * Number of operations to execute before committing (e.g. executed updates).
     */
    private final int maximumBatchSize;

    /**
     * Called after each commit.
     */
    private final Runnable onCommit;

    /**
     * Set to {@code true} if there was an error; this makes sure that it isn't used once that's happened.
     */
    private boolean hadCommitError = false;

    /**
     * Number of operations executed since the last commit.
     */
    private int currentBatchSize;

    /**
     * Creates an instance with no {@link Runnable} on commit.
     *
     * @see #BatchCommitter(Connection, int, Runnable)
     */
    public BatchCommitter(Connection conn, int maximumBatchSize) {
      this(conn, maximumBatchSize, null);
    }

    /**
     * Creates an instance with the given {@link Runnable}.
     *
     * @param conn
     * @param maximumBatchSize
     * @param onCommit
     */
    public BatchCommitter(Connection conn, int maximumBatchSize, Runnable onCommit) {
      this.conn = conn;
      this.maximumBatchSize = maximumBatchSize;
      this.currentBatchSize = 0;
      this.onCommit = onCommit;
    }

    /**
     * Indicates that an operation has been performed, committing if the maximum batch size is reached.
     */
    public final void onOperation() throws SQLException {
      // Equality rather than ">=" suffices because commit() resets the counter to 0. With a
      // maximum of zero or less no intermediate commit ever happens, and everything is committed
      // on close().
      currentBatchSize++;
      if (currentBatchSize == maximumBatchSize) {
        commit();
      }
    }

    @Override
    public final void close() throws SQLException {
      // nothing more is committed after an error
      if (!hadCommitError) {
        if (currentBatchSize > 0) {
          commit();
        }
      }
    }

    /**
     * Runs {@code runner} with the connection and this instance. A {@link RuntimeException} or {@link Error} thrown by it is swallowed and marks this
     * instance as failed.
     *
     * @param runner The action to execute.
     * @throws IllegalStateException If there was an earlier error.
     */
    public final void run(BiConsumer<Connection, BatchCommitter> runner) {
      // Once anything has failed, this instance can no longer be used.
      if (hadCommitError) {
        throw new IllegalStateException();
      }
      // RuntimeException and Error thrown by the runner are not propagated; the only trace left is
      // that this instance is marked failed, which makes later run() and commit() calls throw
      // IllegalStateException.
      try {
        runner.accept(conn, this);
      } catch (RuntimeException | Error e) {
        // yikes: catch it all
        hadCommitError = true;
      }
    }

    /**
     * The counter is reset and onCommit is run only after a successful commit. A failed commit
     * marks this instance as failed, so close() will not try again and run() and commit() refuse
     * further work.
     */
    private final void commit() throws SQLException {
      if (hadCommitError) {
        throw new IllegalStateException();
      }
      try {
        conn.commit();
      } catch (SQLException | RuntimeException | Error e) {
        hadCommitError = true;
        throw e;
      }
      currentBatchSize = 0;
      if (onCommit != null) {
        onCommit.run();
      }
    }
  }

  /**
   * Restores connection settings changed by {@link JdbcUtil#changeConnectionSettings(Connection, Integer, Boolean)}.
   *
   */
  private static final class RestoreConnectionSettings implements Runnable {

    private final Connection conn;
    private final Integer txIsolationLevel;
    private final Boolean autoCommit;

    private RestoreConnectionSettings(Connection conn, Integer txIsolationLevel, Boolean autoCommit) {
      this.conn = conn;
      this.txIsolationLevel = txIsolationLevel;
      this.autoCommit = autoCommit;
    }

    @Override
    public final void run() {
      restoreConnectionSettingsObj(conn, txIsolationLevel, autoCommit);
    }
  }

  /**
   * Changes the given (non-{@code null}) connection settings and returns an action that restores the previous ones.
   */
  public static final Runnable changeConnectionSettings(Connection conn, Integer txIsolationLevel, Boolean autoCommit) throws SQLException {
    // The isolation level is changed before auto-commit, and each previous value is read just
    // before its change, so the returned action restores exactly what was altered. A null argument
    // leaves that setting alone and also leaves it out of the restore.
    Integer previousTxIsolation;
    if (txIsolationLevel == null) {
      previousTxIsolation = null;
    } else {
      previousTxIsolation = conn.getTransactionIsolation();
      conn.setTransactionIsolation(txIsolationLevel.intValue());
    }
    Boolean previousAutoCommit;
    if (autoCommit == null) {
      previousAutoCommit = null;
    } else {
      previousAutoCommit = conn.getAutoCommit();
      // If switching auto-commit fails, the isolation level has already been changed, so it is put
      // back here before rethrowing. Passing null for auto-commit restores only the isolation
      // level. The caller then gets no restore action.
      try {
        conn.setAutoCommit(autoCommit.booleanValue());
      } catch (SQLException | RuntimeException e) {
        restoreConnectionSettingsObj(conn, previousTxIsolation, null);
        throw e;
      }
    }
    return new RestoreConnectionSettings(conn, previousTxIsolation, previousAutoCommit);
  }

  /**
   * Escapes a string for use in an SQL {@code LIKE} query value with {@code '!'} as the escape character.
   */
  public static final String getEscapedForLikeArgumentValue(String str) {
    String escStr = "!";
    // The open bracket is escaped too, since some databases treat "[...]" as a character class in
    // LIKE patterns.
    String literalOpenBracket = "[";
    // The escape character itself must be doubled first; if it were doubled after the other
    // replacements, the escapes they insert would be doubled as well. For example "50%_!" becomes
    // "50!%!_!!".
    return str.replace(escStr, escStr + escStr)
        .replace("%", escStr + "%")
        .replace("_", escStr + "_")
        .replace(literalOpenBracket, escStr + literalOpenBracket);
  }

  /**
   * Returns the escaped prefix (see {@link #getEscapedForLikeArgumentValue(String)}) followed by {@code %}, for a prefix match with {@code LIKE ? ESCAPE '!'}.
   *
   * @param prefix A string to escape and postfix with {@code %}.
   */
  public static final String getPrefixLikeArgumentValue(String prefix) {
    return getEscapedForLikeArgumentValue(prefix) + "%";
  }

  public static final JdbcType name2jdbcType(String typeName) {
    return name2jdbcType(typeName, null);
  }

  public static final JdbcType name2jdbcType(String typeName, JdbcType defaultType) {
    // A null name is read as an empty string and so yields the default. "derby_net" is also
    // accepted for the network type.
    switch (StringUtils.defaultString(typeName)) {
      case JDBC_TYPE_NAME_DERBY_LOCAL:
        return JdbcUtil.JDBC_TYPE_DERBY_LOCAL;
      case "derby_net":
      case JDBC_TYPE_NAME_DERBY_NETWORK:
        return JdbcUtil.JDBC_TYPE_DERBY_NETWORK;
      case JDBC_TYPE_NAME_ORACLE:
        return JdbcUtil.JDBC_TYPE_ORACLE;
      default:
        return defaultType;
    }
  }

  public static final JdbcType matchJdbcTypeFromUrl(String url) {
    // Patterns are tried in this order, and the first match wins.
    if (JdbcUtil.JDBC_TYPE_DERBY_LOCAL.matches(url)) {
      return JdbcUtil.JDBC_TYPE_DERBY_LOCAL;
    } else if (JdbcUtil.JDBC_TYPE_DERBY_NETWORK.matches(url)) {
      return JdbcUtil.JDBC_TYPE_DERBY_NETWORK;
    } else if (JdbcUtil.JDBC_TYPE_ORACLE.matches(url)) {
      return JdbcUtil.JDBC_TYPE_ORACLE;
    } else {
      return null;
    }
  }

  /**
   * <p>
   * Maps from a JDBC driver class name to a rich object.
   * </p>
   * 
   * @param driverClassSpec
   * @return The matching type, or {@code null} if {@code driverClassSpec} is not recognized.
   */
  public static final JdbcType jdbcDriver2type(String driverClassSpec) {
    if (JDBC_DRIVER_CLASS_SPEC_DERBY_LOCAL.equals(driverClassSpec)) {
      return JDBC_TYPE_DERBY_LOCAL;
    } else if (JDBC_DRIVER_CLASS_SPEC_DERBY_NETWORK.equals(driverClassSpec)) {
      return JDBC_TYPE_DERBY_NETWORK;
    } else if (JDBC_DRIVER_CLASS_SPEC_ORACLE.equals(driverClassSpec)) {
      return JDBC_TYPE_ORACLE;
    } else {
      return null;
    }
  }

  /**
   * <p>
   * The type string for local connections to an embedded Derby instance.
   * </p>
   */
  public static final String JDBC_TYPE_NAME_DERBY_LOCAL = "derby_local";

  /**
   * <p>
   * The type string for Derby on a network connection.
   * </p>
   */
  public static final String JDBC_TYPE_NAME_DERBY_NETWORK = "derby_network";

  /**
   * <p>
   * Type string for an Oracle JDBC source.
   * </p>
   */
  public static final String JDBC_TYPE_NAME_ORACLE = "derby_oracle";

  /**
   * <p>
   * The class name of the local connection driver for Derby.
   * </p>
   *
   * @see #JDBC_DRIVER_CLASS_SPEC_DERBY_NETWORK
   */
  public static final String JDBC_DRIVER_CLASS_SPEC_DERBY_LOCAL = "org.apache.derby.jdbc.EmbeddedDriver";

  /**
   * <p>
   * The class name of the network connection driver for Derby.
   * </p>
   */
  public static final String JDBC_DRIVER_CLASS_SPEC_DERBY_NETWORK = "org.apache.derby.jdbc.ClientDriver";

  /**
   * <p>
   * The class name of the Oracle connection driver.
   * </p>
   */
  public static final String JDBC_DRIVER_CLASS_SPEC_ORACLE = "oracle.jdbc.OracleDriver";

  /**
   * <p>
   * The default port number for a Derby connection.
   * </p>
   *
   * @see #JDBC_ORACLE_PORT_NUMBER_DEFAULT
   */
  public static final int JDBC_DERBY_PORT_NUMBER_DEFAULT = 1527;

  /**
   * <p>
   * The default port number for an Oracle connection.
   * </p>
   *
   * @see #JDBC_DERBY_PORT_NUMBER_DEFAULT
   */
  public static final int JDBC_ORACLE_PORT_NUMBER_DEFAULT = 1521;

  /**
   * Common settings of the Derby connection types.
   */
  private static abstract class DerbyJdbcType extends SimpleAbstractJdbcType {

    public DerbyJdbcType(String name, String driverClassSpec, String urlFormatStr, String urlPatternStr) {
      super(name, driverClassSpec, urlFormatStr, urlPatternStr);
    }

    @Override
    public final String getTablesListTableName() {
      return "sys.systables";
    }

    @Override
    public final String getTablesListTableColumnName() {
      return "tablename";
    }

    @Override
    public final String getLongColumnTypeName() {
      return "bigint";
    }

    @Override
    public final String getDecimalColumnTypeName() {
      return "decimal";
    }

    @Override
    public final boolean requiresCredentials() {
      return false;
    }
  }

  /**
   * <p>
   * Local DERBY database connection type.
   * </p>
   */
  public static final JdbcType JDBC_TYPE_DERBY_LOCAL = new DerbyJdbcType(JDBC_TYPE_NAME_DERBY_LOCAL, JDBC_DRIVER_CLASS_SPEC_DERBY_LOCAL,
      "jdbc:derby:{0};create=true", "jdbc:derby:(.+);create=true") {

    @Override
    public final String getDisplayName() {
      return i18n.core("extjdbcsetup_custom_jdbc_connection_type_option_derby_local");
    }

    @Override
    public final boolean supportsCredentials() {
      return false;
    }

    @Override
    public final String getDescription(JdbcParameters params) {
      return i18n.core("jdbc_description_derby_local", new String[] { params.getUrl() });
    }

    @Override
    public final String getStatusDescription(JdbcParameters params) {
      return i18n.core("jdbc_status_description_derby_local", new String[] { params.getUrl() });
    }

    @Override
    public final void checkAvailableX(JdbcParameters params) {
      // nothing to do
    }

    @Override
    protected final void processFormImpl(GetProperty typeFormNs, GetPutProperty jdbcExtStoreNs) {
      // When the default path is chosen, no "localpath" property is stored or checked.
      if (SimpleProperties.loadBoolean(typeFormNs, "path_use_default")) {
        return;
      }
      String path = SimpleProperties.loadString(typeFormNs, "path");
      jdbcExtStoreNs.putProperty("localpath", path);
      JdbcType.checkPathX(path);
    }

    @Override
    protected final Object[] getUrlFormatArguments(GetProperty properties) {
      String path = SimpleProperties.loadString(properties, "localpath");
      JdbcType.checkPathX(path);
      return new Object[] { path };
    }

    @Override
    protected final void saveOtherProperties(String url, PutProperty props) {
      // If the URL does not fit the pattern, the stored path becomes null.
      Matcher m = urlPattern.matcher(url);
      String localPath;
      if (m.matches()) {
        localPath = m.group(1);
      } else {
        localPath = null;
      }
      SimpleProperties.saveString(props, "localpath", localPath);
    }

    @Override
    protected final void modifyScopeForEditorOther(String url, GetPutProperty typeNsScope, GetProperty namespace) {
      Matcher m = urlPattern.matcher(url);
      String localPath;
      if (m.matches()) {
        localPath = m.group(1);
      } else {
        localPath = null;
      }
      JdbcType.setEditorFieldVariables(typeNsScope, "path", localPath, namespace, "localpath");
    }
  };

  /**
   * Derby database connection type over a network connection.
   */
  public static final JdbcType JDBC_TYPE_DERBY_NETWORK = new DerbyJdbcType(JDBC_TYPE_NAME_DERBY_NETWORK, JDBC_DRIVER_CLASS_SPEC_DERBY_NETWORK,
      "jdbc:derby://{0}:{1}/{2};create=true", "jdbc:derby://(.+):([0-9]+)/(.+);create=true") {

    @Override
    public final String getDisplayName() {
      return i18n.core("extjdbcsetup_custom_jdbc_connection_type_option_derby_net");
    }

    @Override
    public final boolean supportsCredentials() {
      return true;
    }

    @Override
    public final String getDescription(JdbcParameters params) {
      String user = params.getUser();
      if (user == null) {
        return i18n.core("jdbc_description_derby_network_no_user", new String[] { params.getUrl() });
      } else {
        return i18n.core("jdbc_description_derby_network_with_user", new String[] { params.getUrl(), user });
      }
    }

    @Override
    public final String getStatusDescription(JdbcParameters params) {
      String user = params.getUser();
      if (user == null) {
        return i18n.core("jdbc_status_description_derby_network_no_user", new String[] { params.getUrl() });
      } else {
        return i18n.core("jdbc_status_description_derby_network_with_user", new String[] { params.getUrl(), user });
      }
    }

    @Override
    protected final Object[] getUrlFormatArguments(GetProperty properties) {
      String address = SimpleProperties.loadString(properties, "address");
      JdbcType.checkAddressX(address);
      // A missing port falls back to 1527 before it is validated.
      int portNumber = SimpleProperties.loadInt(properties, "port", JDBC_DERBY_PORT_NUMBER_DEFAULT);
      JdbcType.checkPortNumberX(portNumber);
      String path = SimpleProperties.loadString(properties, "remotepath");
      JdbcType.checkPathX(path);
      return new String[] { address, String.valueOf(portNumber), path };
    }

    @Override
    protected final void saveOtherProperties(String url, PutProperty props) {
      String address;
      int port;
      String remotePath;
      Matcher m = urlPattern.matcher(url);
      if (m.matches()) {
        address = m.group(1);
        // An unreadable port group falls back to the default port rather than to the sentinel.
        port = NativeTypeConversion.stringToInt(m.group(2), JDBC_DERBY_PORT_NUMBER_DEFAULT);
        remotePath = m.group(3);
      } else {
        address = null;
        // Integer.MIN_VALUE marks "no port"; it is also the default passed to saveInt.
        port = Integer.MIN_VALUE;
        remotePath = null;
      }
      SimpleProperties.saveString(props, "address", address);
      SimpleProperties.saveInt(props, "port", port, Integer.MIN_VALUE);
      SimpleProperties.saveString(props, "remotepath", remotePath);
    }

    @Override
    protected final void modifyScopeForEditorOther(String url, GetPutProperty typeNsScope, GetProperty namespace) {
      String address;
      int port;
      String remotePath;
      Matcher m = urlPattern.matcher(url);
      if (m.matches()) {
        address = m.group(1);
        port = NativeTypeConversion.stringToInt(m.group(2), JDBC_DERBY_PORT_NUMBER_DEFAULT);
        remotePath = m.group(3);
      } else {
        address = null;
        port = Integer.MIN_VALUE;
        remotePath = null;
      }
      JdbcType.setEditorFieldVariables(typeNsScope, "address", address, namespace);
      JdbcType.setEditorFieldVariables(typeNsScope, "port", Integer.valueOf(port), namespace);
      JdbcType.setEditorFieldVariables(typeNsScope, "path", remotePath, namespace, "remotepath");
    }

    @Override
    public final void checkAvailableX(JdbcParameters params) throws IOException {
      String url = params.getUrl();
      Matcher m = urlPattern.matcher(url);
      if (!m.matches()) {
        throw new ConfigurationException("Invalid URL " + url + "?");
      }
      String address = m.group(1);
      // An unreadable port becomes Integer.MIN_VALUE here, which the port check is then expected
      // to reject.
      int port = NativeTypeConversion.stringToInt(m.group(2), Integer.MIN_VALUE);
      JdbcType.checkPortNumberX(port);
      // The socket is opened only to test that something listens there, and closed at once; a
      // connection failure propagates as IOException.
      try (Socket socket = new Socket(address, port)) {
        Debug.logInfo("Successfully connected to a service at " + address + ":" + port);
      }
    }

    @Override
    protected final void processFormImpl(GetProperty typeFormNs, GetPutProperty jdbcExtStoreNs) {
      boolean defaultAddress;
      String address;
      boolean defaultPortNumber;
      int portNumber;
      boolean defaultPath;
      String path;
      if (SimpleProperties.loadBoolean(typeFormNs, "address_use_default")) {
        defaultAddress = true;
        address = null;
      } else {
        defaultAddress = false;
        address = SimpleProperties.loadString(typeFormNs, "address");
        // Each value the user entered is stored before any of them is validated, so a failed check
        // may leave some values already written.
        jdbcExtStoreNs.putProperty("address", address);
      }
      if (SimpleProperties.loadBoolean(typeFormNs, "port_use_default")) {
        defaultPortNumber = true;
        portNumber = JDBC_DERBY_PORT_NUMBER_DEFAULT;
      } else {
        defaultPortNumber = false;
        portNumber = SimpleProperties.loadInt(typeFormNs, "port");
        jdbcExtStoreNs.putIntProperty("port", portNumber);
      }
      if (SimpleProperties.loadBoolean(typeFormNs, "path_use_default")) {
        defaultPath = true;
        path = null;
      } else {
        defaultPath = false;
        path = SimpleProperties.loadString(typeFormNs, "path");
        jdbcExtStoreNs.putProperty("remotepath", path);
      }
      // Defaulted fields are not validated, since no value was entered for them.
      if (!defaultPath) {
        JdbcType.checkPathX(path);
      }
      if (!defaultPortNumber) {
        JdbcType.checkPortNumberX(portNumber);
      }
      if (!defaultAddress) {
        JdbcType.checkAddressX(address);
      }
    }
  };

  public static final JdbcType JDBC_TYPE_ORACLE = new SimpleAbstractJdbcType(JDBC_TYPE_NAME_ORACLE, JDBC_DRIVER_CLASS_SPEC_ORACLE,
      "jdbc:oracle:thin:@{0}:{1}:{2}", "jdbc:oracle:thin:@(.+):([0-9]+):(.+)") {

    @Override
    public final String getDisplayName() {
      return i18n.core("extjdbcsetup_custom_jdbc_connection_type_option_oracle");
    }

    @Override
    protected final Object[] getUrlFormatArguments(GetProperty properties) {
      String address = SimpleProperties.loadString(properties, "address");
      // Unlike the Derby network type, no default port is passed when loading it here.
      int portNumber = SimpleProperties.loadInt(properties, "port");
      String sid = SimpleProperties.loadString(properties, "sid");
      JdbcType.checkAddressX(address);
      JdbcType.checkPortNumberX(portNumber);
      JdbcType.checkSidX(sid);
      return new Object[] { address, String.valueOf(portNumber), sid };
    }

    @Override
    public final String getTablesListTableName() {
      return "user_tables";
    }

    @Override
    public final String getTablesListTableColumnName() {
      return "table_name";
    }

    @Override
    public final String getLongColumnTypeName() {
      return "number";
    }

    @Override
    public final String getDecimalColumnTypeName() {
      return "number";
    }

    @Override
    public final boolean supportsCredentials() {
      return true;
    }

    @Override
    public final boolean requiresCredentials() {
      return true;
    }

    @Override
    public final String getDescription(JdbcParameters params) {
      return i18n.core("jdbc_description_oracle", new String[] { params.getUrl(), params.getUser() });
    }

    @Override
    public final String getStatusDescription(JdbcParameters params) {
      return i18n.core("jdbc_status_description_oracle", new String[] { params.getUrl(), params.getUser() });
    }

    @Override
    public final void checkAvailableX(JdbcParameters params) throws SQLException {
      // Availability is tested by opening and closing a real connection with the configured
      // credentials.
      try (Connection conn = params.getConnectionForTest()) {
        Debug.logInfo("Successfully connected: " + getStatusDescription(params));
      }
    }

    @Override
    protected final void saveOtherProperties(String url, PutProperty props) {
      String address;
      int port;
      String sid;
      Matcher m = urlPattern.matcher(url);
      if (m.matches()) {
        address = m.group(1);
        // A port group that cannot be read as a number falls back to 1521.
        port = NativeTypeConversion.stringToInt(m.group(2), JDBC_ORACLE_PORT_NUMBER_DEFAULT);
        sid = m.group(3);
      } else {
        address = null;
        port = Integer.MIN_VALUE;
        sid = null;
      }
      SimpleProperties.saveString(props, "address", address);
      SimpleProperties.saveInt(props, "port", port, Integer.MIN_VALUE);
      SimpleProperties.saveString(props, "sid", sid);
    }

    @Override
    protected final void modifyScopeForEditorOther(String url, GetPutProperty typeNsScope, GetProperty namespace) {
      String address;
      int port;
      String sid;
      Matcher m = urlPattern.matcher(url);
      if (m.matches()) {
        address = m.group(1);
        port = NativeTypeConversion.stringToInt(m.group(2), JDBC_ORACLE_PORT_NUMBER_DEFAULT);
        sid = m.group(3);
      } else {
        address = null;
        port = Integer.MIN_VALUE;
        sid = null;
      }
      JdbcType.setEditorFieldVariables(typeNsScope, "address", address, namespace);
      // The sentinel is turned into null, so the editor shows an empty port field instead of the
      // sentinel number.
      JdbcType.setEditorFieldVariables(typeNsScope, "port", port == Integer.MIN_VALUE ? null : (Integer) port, namespace);
      JdbcType.setEditorFieldVariables(typeNsScope, "sid", sid, namespace);
    }

    @Override
    protected final void processFormImpl(GetProperty typeFormNs, GetPutProperty jdbcExtStoreNs) {
      boolean defaultAddress;
      String address;
      boolean defaultPortNumber;
      int portNumber;
      boolean defaultSid;
      String sid;
      if (SimpleProperties.loadBoolean(typeFormNs, "address_use_default")) {
        defaultAddress = true;
        address = null;
      } else {
        defaultAddress = false;
        address = SimpleProperties.loadString(typeFormNs, "address");
        jdbcExtStoreNs.putProperty("address", address);
      }
      if (SimpleProperties.loadBoolean(typeFormNs, "port_use_default")) {
        defaultPortNumber = true;
        portNumber = JDBC_DERBY_PORT_NUMBER_DEFAULT;
      } else {
        defaultPortNumber = false;
        portNumber = SimpleProperties.loadInt(typeFormNs, "port");
        jdbcExtStoreNs.putIntProperty("port", portNumber);
      }
      if (SimpleProperties.loadBoolean(typeFormNs, "sid_use_default")) {
        defaultSid = true;
        sid = null;
      } else {
        defaultSid = false;
        sid = SimpleProperties.loadString(typeFormNs, "sid");
        jdbcExtStoreNs.putProperty("sid", sid);
      }
      if (!defaultSid) {
        JdbcType.checkSidX(sid);
      }
      if (!defaultPortNumber) {
        JdbcType.checkPortNumberX(portNumber);
      }
      if (!defaultAddress) {
        JdbcType.checkAddressX(address);
      }
    }
  };

  /**
   * Runs {@code callback} with a read-committed connection from the provider after rolling it back, then restores the connection settings and releases
   * the connection.
   */
  public static final void doWithConnection(ConnectionProvider connProvider, Consumer<Connection> callback) throws SQLException {
    Connection conn = connProvider.getConnection();
    Runnable restoreConnSettings = null;
    try {
      // read committed
      restoreConnSettings = changeConnectionSettings(conn, Connection.TRANSACTION_READ_COMMITTED, null);
      // Ends any transaction already open on the connection before the callback runs, so the
      // callback starts fresh under the new isolation level.
      conn.rollback();
      callback.accept(conn);
    } finally {
      if (restoreConnSettings != null) {
        restoreConnSettings.run();
      }
      releaseConnection(conn);
    }
  }

  /**
   * @see #doBatchUpdate(StatementFactory, BatchUpdateIteration)
   */
  public static final <S extends Statement> BatchUpdateStatementResult doBatchUpdate(
      Connection conn,
      String sql,
      BatchUpdateIteration<S> input)

      throws SQLException {
    return doBatchUpdate(createLocalPreparedStatementFactory(conn, sql, null), input);
  }

  /**
   * <p>
   * Performs a batch update with a connection from the given connection-provider, using
   * {@link #doWithConnection(ConnectionProvider, Consumer)}.
   * </p>
   * 
   * @param <S>
   * @param connProvider A database connection-provider.
   * @param sql
   * @param input
   * @throws SQLException
   */
  public static final <S extends Statement> BatchUpdateStatementResult doBatchUpdate(
      ConnectionProvider connProvider,
      String sql,
      BatchUpdateIteration<S> input)

      throws SQLException {
    // The operation stores its failure instead of throwing from inside doWithConnection, so the
    // connection is still restored and released before getResult() rethrows.
    BatchUpdateOperation<S> operation = new BatchUpdateOperation<>(sql, input);
    doWithConnection(connProvider, operation);
    return operation.getResult();
  }

  /**
   * Performs an SQL ordinary or prepared batch update from a statement factory. This does not commit the transaction.
   *
   * @return The closed result object.
   * @throws SQLException If the batch update failed with an {@link SQLException}.
   */
  public static final <S extends Statement> BatchUpdateStatementResult doBatchUpdate(StatementFactory factory, BatchUpdateIteration<S> input)
      throws SQLException {
    StatementExecutor<BatchUpdateStatementResult> query = StatementExecutor.getInstance(factory, BatchUpdateStatementResultProvider.getInstance(input));
    query.run();
    BatchUpdateStatementResult queryResult = query.getResult();
    // The result is closed in the finally block even when the failure is rethrown, so the returned
    // object is already closed and only its stored values remain usable.
    try {
      if (queryResult.failed()) {
        throwExceptionFromQuery(queryResult.getFatalException());
      }
    } finally {
      IOUtil.close(queryResult);
    }
    return queryResult;
  }

  /**
   * Performs an SQL update in auto-commit mode with serializable isolation, on a connection from the provider which is released afterwards.
   */
  public static final UpdateStatementResult doUpdate(ConnectionProvider connProvider, String sql, Iterable<? extends PreparedStatementArgument> arguments)
      throws SQLException {
    Connection conn = connProvider.getConnection();
    Runnable restoreConnSettings = null;
    try {
      // serializable, auto-commit
      restoreConnSettings = changeConnectionSettings(conn, Connection.TRANSACTION_SERIALIZABLE, Boolean.TRUE);
      conn.rollback();
      return doUpdate(createLocalPreparedStatementFactory(conn, sql, arguments));
    } finally {
      if (restoreConnSettings != null) {
        restoreConnSettings.run();
      }
      releaseConnection(conn);
    }
  }

  /**
   * Convenience function for performing an SQL update without arguments.
   *
   * @param conn The connection to perform this update within; the connection is not closed by this method.
   * @param sql The SQL to execute.
   */
  public static final UpdateStatementResult doUpdate(Connection conn, String sql) throws SQLException {
    // Null arguments yield a prepared statement with no parameters set.
    return doUpdate(conn, sql, null);
  }

  /**
   * Convenience function for performing an SQL update.
   *
   * @param conn The connection to perform this update within; the connection is not closed by this method.
   * @param sql The SQL to execute.
   */
  public static final UpdateStatementResult doUpdate(Connection conn, String sql, Iterable<? extends PreparedStatementArgument> arguments)
      throws SQLException {
    return doUpdate(createLocalPreparedStatementFactory(conn, sql, arguments));
  }

  /**
   * <p>
   * Executes an update operation given a {@link StatementFactory}. The caller is responsible for commit or rollback.
   * </p>
   * 
   * @param factory A factory for {@link Statement}s.
   * @return The closed result object.
   * @throws SQLException If the update failed with an {@link SQLException}.
   */
  public static final UpdateStatementResult doUpdate(StatementFactory factory) throws SQLException {
    StatementExecutor<UpdateStatementResult> query = StatementExecutor.getInstance(factory, UpdateStatementResultProvider.getInstance());
    query.run();
    UpdateStatementResult queryResult = query.getResult();
    // Same pattern as doBatchUpdate: the failure is rethrown, the result is closed either way, and
    // the returned result is already closed.
    try {
      if (queryResult.failed()) {
        throwExceptionFromQuery(queryResult.getFatalException());
      }
    } finally {
      IOUtil.close(queryResult);
    }
    return queryResult;
  }

  /**
   * Performs an SQL query with read-committed isolation on a connection from the provider, which is released afterwards; each result row is passed to
   * {@code callback}.
   *
   * @param connProvider The provider of the connection to use
   * @param callback A callback notified for each result row.
   * @throws TractionRuntimeException Wrapping any {@link SQLException}.
   */
  public static final void doQuery(ConnectionProvider connProvider, String sql,
      List<PreparedStatementArgument> arguments, Consumer<? super Map<String, String>> callback) {
    try {
      Connection conn = connProvider.getConnection();
      Runnable restoreConnSettings = null;
      try {
        // read committed
        restoreConnSettings = changeConnectionSettings(conn, Connection.TRANSACTION_READ_COMMITTED, null);
        conn.rollback();
        doQuery(createLocalPreparedStatementFactory(conn, sql, arguments), callback);
      } finally {
        if (restoreConnSettings != null) {
          restoreConnSettings.run();
        }
        releaseConnection(conn);
      }
    } catch (SQLException e) {
      // Checked SQL failures are turned into an unchecked exception here, so callers of this
      // overload never see SQLException.
      throw new TractionRuntimeException(e);
    }
  }

  /**
   * <p>
   * Executes a query given a {@link StatementFactory} and passes each result row to {@code callback}. The caller should commit or roll the query's
   * transaction back as appropriate.
   * </p>
   * 
   * @param factory A factory for {@link Statement}s.
   * @param callback Called for all result-rows.
   * @throws SQLException If the query failed or there was an unexpected error reading its results.
   */
  public static final void doQuery(StatementFactory factory, Consumer<? super Map<String, String>> callback) throws SQLException {
    StatementExecutor<QueryStatementResult> query = StatementExecutor.getInstance(factory, QueryStatementResultProvider.getInstance());
    query.run();
    QueryStatementResult queryResult = query.getResult();
    // Rows are read before the result is closed; the callback must not keep a reference to the
    // ResultSet, only to the maps it receives.
    try {
      if (queryResult.failed()) {
        throwExceptionFromQuery(queryResult.getFatalException());
      } else {
        handleQueryResults(queryResult, callback);
      }
    } finally {
      IOUtil.close(queryResult);
    }
  }

  /**
   * @param conn
   * @return {@code true} if {@code conn} is not closed; {@code false} if it is closed or its status could not be tested (a warning is logged).
   */
  public static final boolean isOpen(Connection conn) {
    try {
      // A closed connection and one whose status cannot be read both report false.
      if (!conn.isClosed()) {
        return true;
      }
    } catch (SQLException e) {
      Debug.logWarning(Debug.jdbc, "Unexpected failure testing the closed status of the connection " + conn);
      // ignore it
    }
    return false;
  }

  /**
   * <p>
   * Wraps an existing connection with one that times how long the connection is open.
   * </p>
   *
   * @param conn A connection to wrap
   * @return {@link MeteredConnection} if {@code conn} is a non-{@code null} instance of {@link Connection} that is not also a {@link MeteredConnection}; if
   *         {@code conn} is a {@link MeteredConnection} then {@code conn} is returned; if {@code conn} is {@code null}, then {@code null}.
   */
  public static final Connection getMeteredConnection(Connection conn) {
    if (conn == null) {
      return null;
    } else if (conn instanceof MeteredConnection) {
      return conn;
    } else {
      return new MeteredConnection(conn);
    }
  }

  /**
   * Returns a new factory of prepared statements on the given connection.
   *
   * @param conn The connection to use.
   * @param sql The SQL statement to create.
   * @return The newly created statement factory.
   */
  public static final StatementFactory createLocalPreparedStatementFactory(Connection conn, String sql,
      Iterable<? extends PreparedStatementArgument> arguments) {
    return createLocalPreparedStatementFactory(conn, sql, arguments, 0);
  }

  /**
   * Returns a new factory of prepared statements on the given connection.
   *
   * @param conn The connection to use.
   * @param sql The SQL statement to create.
   * @param maxResultsPerFetch The maximum number of results per fetch
   * @return The newly created statement factory.
   */
  public static final StatementFactory createLocalPreparedStatementFactory(Connection conn, String sql,
      Iterable<? extends PreparedStatementArgument> arguments, int maxResultsPerFetch) {
    return new LocalPreparedStatementFactory(conn, sql, arguments, maxResultsPerFetch);
  }

  /**
   * Returns a new factory of ordinary statements on the given connection.
   *
   * @param conn The connection to use.
   * @param sql The SQL statement to create.
   * @return The newly created statement factory.
   */
  public static final StatementFactory createLocalOrdinaryStatementFactory(Connection conn, String sql) {
    return createLocalOrdinaryStatementFactory(conn, sql, 0);
  }

  /**
   * Returns a new factory of ordinary statements on the given connection.
   * 
   * @param conn The connection to use.
   * @param sql The SQL statement to create.
   * @param maxResultsPerFetch
   * 
   * @return The newly created statement factory.
   */
  public static final StatementFactory createLocalOrdinaryStatementFactory(Connection conn, String sql, int maxResultsPerFetch) {
    return new LocalOrdinaryStatementFactory(conn, sql, maxResultsPerFetch);
  }

  /**
   * <p>
   * Throws {@code sqlException} if it is a {@link RuntimeException}, otherwise a {@link TractionRuntimeException} wrapping it. The return type allows
   * callers to write {@code throw getRuntimeExceptionFromQuery(e)}.
   * </p>
   *
   * @param sqlException The exception to throw.
   */
  public static final RuntimeException getRuntimeExceptionFromQuery(Exception sqlException) {
    // This never returns normally; the return type exists only so that callers can write "throw"
    // and satisfy the compiler.
    if (sqlException instanceof RuntimeException) {
      throw (RuntimeException) sqlException;
    }
    throw new TractionRuntimeException(sqlException);
  }

  /**
   * Throws {@code sqlException} as an {@link SQLException}, or if it is some other kind of exception then it is handled by
   * {@link #getRuntimeExceptionFromQuery(Exception)}.
   * 
   * @param sqlException
   */
  public static final void throwExceptionFromQuery(Exception sqlException) throws SQLException {
    // SQLException keeps its checked type. Anything else is thrown unchecked, either as is or
    // wrapped, so this method always throws, also for a null argument.
    if (sqlException instanceof SQLException) {
      throw (SQLException) sqlException;
    }
    throw getRuntimeExceptionFromQuery(sqlException);
  }

  /**
   * Loads the JDBC driver class with the given name.
   *
   * @throws SQLException If the class cannot be loaded; an {@link SQLException} cause is rethrown directly.
   */
  public static final Class<?> loadDriverClass(String driverClassSpec) throws SQLException {
    try {
      // A null class name ends up as a wrapped SQLException whose message reads "(none)", since
      // the NullPointerException is caught below.
      Objects.requireNonNull(driverClassSpec, "driver class spec");
      return Class.forName(driverClassSpec);
    } catch (OutOfMemoryError e) {
      throw e;
    } catch (Throwable e) {
      // A driver that fails in its static initializer with an SQLException has that exception
      // rethrown directly instead of wrapped.
      if (e.getCause() instanceof SQLException x) {
        throw x;
      }
      throw new SQLException("Failed to load database driver class: " + Objects.toString(driverClassSpec, "(none)"), e);
    }
  }
}
