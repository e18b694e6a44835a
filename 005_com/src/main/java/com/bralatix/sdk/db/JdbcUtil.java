/*
 * Static JDBC helpers that run SQL against a connection, time and log each run, and turn rows into
 * string maps or typed statement parameters. Connection-taking entry points such as doQuery,
 * doUpdate and doBatchUpdate wrap the SQL in a LocalStatementFactory and run it through a
 * StatementExecutor. A failed result is rethrown, and the result is passed to FileUtil.close
 * before returning. The provider-based overloads also save the connection's isolation and
 * autocommit settings, change them for the call, and restore them and close the connection in a
 * finally block. Typed arguments come from type-name/value pairs, and query rows and the last SQL
 * error can be handed to templates through Scope variables.
 */
package com.bralatix.sdk.db;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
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
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public final class JdbcUtil {
	
	private JdbcUtil() {}
	
	/**
	 * Shared formatter used by getPrettyPrintedSql for all SQL written to the debug and error
	 * logs.
	 */
	private static final SqlFormatter SQL_FORMATTER =
	  new SqlFormatter(true, false, "\n", 160, "        ", "    ");
	
	/**
	 * Scope variable holding the current row's column map; it is set on the local scope, unlike
	 * the error variable below.
	 */
	private static final String VAR_CURRENT_QUERY_RESULT = "db.query.result";
	/**
	 * Global scope variable holding the last recorded SQL error; getLastError clears it on each
	 * read.
	 */
	private static final String VAR_LAST_SQL_EXCEPTION = "last.SQLException";
	
	/**
	 * Feeds rows to getUpdateResultStatusCodes: handleNext sets up the next row on the statement
	 * and returns true only when that row should be added to the batch.
	 */
	public interface BatchUpdateIteration {
		public boolean hasNext();
		public boolean handleNext(Statement statement) throws SQLException,
		    NoSuchElementException;
	}
	
	public static final String newIdString() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Returns null for malformed input instead of throwing; a null spec also lands in the catch,
	 * because UUID.fromString throws a runtime exception for it.
	 */
	public static final UUID uuidFromString(String uuidSpec) {
		try {
			return UUID.fromString(uuidSpec);
		} catch (RuntimeException re) {
			return null;
		}
	}
	
	/**
	 * Blank or null SQL yields an empty string without calling the formatter.
	 */
	public static final String getPrettyPrintedSql(String sql) {
		if (StringUtils.isBlank(sql))
			return "";
		return SQL_FORMATTER.prettyPrint(sql);
	}
	
	/**
	 * Doubles each single quote for use inside a SQL string literal, e.g. O'Brien becomes
	 * O''Brien.
	 */
	public static final String escapeQuotes(String val) {
		return val.replace("'", "''");
	}
	
	/**
	 * The format comes from DateFormats and is switched to GMT, so formatted and parsed stamps do
	 * not depend on the server's time zone.
	 */
	public static final DateFormat getTimeStampDateFormat() {
		DateFormat ret = DateFormats.getTimeStampFormat();
		ret.setTimeZone(TimeZone.getTimeZone("GMT"));
		return ret;
	}
	
	/**
	 * On a parse failure this logs a warning and returns the current time rather than throwing, so
	 * callers cannot tell a bad spec from "now" by the return value.
	 */
	public static final Date getParsedDate(String dateSpec) {
		try {
			return new Date(getTimeStampDateFormat().parse(dateSpec).getTime());
		} catch (ParseException e) {
			Debug.logWarning(Debug.jdbc, e, "Failed to parse date spec '" + dateSpec +
			    "' according to GMT time stamp format");
			return new Date();
		}
	}
	
	public static final Timestamp date2timeStamp(Date date) {
		return new Timestamp(date.getTime());
	}
	
	/**
	 * For a PreparedStatement the sql argument is only logged, and the statement's own prepared
	 * SQL is what runs. Timing counters are closed in finally so they are recorded even when the
	 * query throws.
	 */
	public static final ResultSet getResultSet(Statement statement, String sql)
	    throws SQLException {
		if (Debug.jdbc.enabled())
			Debug.jdbc.println("JDBC Query SQL:\n" + getPrettyPrintedSql(sql));
		long start = Stats.jdbcQuery.enter();
		long meter = Meter.jdbcQuery.start();
		try {
			if (statement instanceof PreparedStatement)
				return ((PreparedStatement)statement).executeQuery();
			return statement.executeQuery(sql);
		} finally {
			Stats.jdbcQuery.exit(start);
			Meter.jdbcQuery.end(meter);
		}
	}
	
	/**
	 * Same pattern as getResultSet but for updates; returns the driver's update count.
	 */
	public static final int getUpdateResultStatusCode(Statement statement, String sql)
	    throws SQLException {
		if (Debug.jdbc.enabled())
			Debug.jdbc.println("JDBC Update SQL:\n" + getPrettyPrintedSql(sql));
		long start = Stats.jdbcUpdate.enter();
		long meter = Meter.jdbcUpdate.start();
		try {
			if (statement instanceof PreparedStatement)
				return ((PreparedStatement)statement).executeUpdate();
			return statement.executeUpdate(sql);
		} finally {
			Stats.jdbcUpdate.exit(start);
			Meter.jdbcUpdate.end(meter);
		}
	}

	/**
	 * Runs the batch in chunks of 500 added rows and concatenates each chunk's counts. For
	 * example, 1200 accepted rows run executeBatch after row 500 and row 1000, then once more for
	 * the remaining 200. Rows for which handleNext returns false are skipped and not counted. An
	 * empty input returns an empty array without running executeBatch.
	 */
	public static final <S extends Statement> int[] getUpdateResultStatusCodes(
	    BatchUpdateIteration input, S statement, String sql) throws SQLException {
		if (Debug.jdbc.enabled())
			Debug.jdbc.println("JDBC Batch Update SQL:\n" + getPrettyPrintedSql(sql));
		long start = Stats.jdbcBatchUpdate.enter();
		long meter = Meter.jdbcBatchUpdate.start();
		try {
			int[] result = new int[0];
			int counter = 0;
			while (input.hasNext()) {
				if (input.handleNext(statement)) {
					++counter;
					addBatch(statement, sql);
				}
				// execute the batch in chunks of 500 statements
				if (counter == 500) {
					int[] current = statement.executeBatch();
					result = ArrayUtils.addAll(result, current);
					counter = 0;
				}
			}
			if (counter != 0) {
				int[] current = statement.executeBatch();
				result = ArrayUtils.addAll(result, current);
			}
			return result;
		} finally {
			Stats.jdbcBatchUpdate.exit(start);
			Meter.jdbcBatchUpdate.end(meter);
		}
	}

	/**
	 * Prepared statements add their currently bound parameters; plain statements add the given SQL
	 * text.
	 */
	public static final void addBatch(Statement statement, String sql) throws SQLException {
		if (statement instanceof PreparedStatement)
			((PreparedStatement)statement).addBatch();
		else
			statement.addBatch(sql);
	}

	public static final QueryStatementResult getQueryResults(StatementFactory factory) {
		StatementExecutor<QueryStatementResult> query =
		    StatementExecutor.getInstance(factory, QueryStatementResultProvider.getInstance());
		query.run();
		return query.getResult();
	}

	public static final UpdateStatementResult getUpdateResult(StatementFactory factory) {
		StatementExecutor<UpdateStatementResult> query =
		    StatementExecutor.getInstance(factory, UpdateStatementResultProvider.getInstance());
		query.run();
		return query.getResult();
	}
	
	/**
	 * A null result set counts as closed; true means no close error occurred.
	 */
	public static final boolean closeResultSet(ResultSet results) {
		return closeResultSet(results, null);
	}
		
	/**
	 * On a close failure the SQL, if not blank, is included in the warning, and false is returned
	 * instead of throwing.
	 */
	public static final boolean closeResultSet(ResultSet results, String sql) {
		if (results == null)
			return true;
		try {
			results.close();
			return true;
		} catch (SQLException sqlException) {
			StringBuilder message = new StringBuilder();
			message.append("There was an unexpected error closing ResultSet");
			if (!StringUtils.isBlank(sql))
				message.append(" - SQL statement: " + sql + ")");
			Debug.logWarning(Debug.jdbc, sqlException, message.toString());
			return false;
		}
	}
	
	/**
	 * Closes the Statement that produced the result set, not the result set itself. It returns
	 * false only when getStatement throws; a failure inside the inner close is logged there but
	 * this method still returns true.
	 */
	public static final boolean closeStatement(ResultSet results) {
		if (results == null)
			return true;
		try {
			closeStatement(results.getStatement());
			return true;
		} catch (SQLException sqlException) {
			Debug.logWarning(Debug.jdbc, sqlException,
			    "There was an unexpected error attempting to retrieve the Statement to close");
			return false;
		}
	}
	
	/**
	 * Null counts as already closed; close errors are logged and reported as false rather than
	 * thrown.
	 */
	public static final boolean closeStatement(Statement statement) {
		if (statement == null)
			return true;
		try {
			statement.close();
			return true;
		} catch (SQLException sqlException) {
			Debug.logWarning(Debug.jdbc, sqlException,
			    "There was an unexpected error attempting to close the Statement " + statement);
			return false;
		}
	}
	
	public static final void defaultHandleError(final Exception sqlException,
	    final String message, final String sql) {
		defaultHandleError(sqlException, message, sql, null);
	}
	
	/**
	 * Records the exception in the scope's global error variable, so a later getLastError can pick
	 * it up, and then logs it.
	 */
	public static final void defaultHandleError(final Exception sqlException,
	    final String message, final String sql, final Scope scope) {
		if (scope != null && sqlException != null)
			setLastError(scope, sqlException);
		logError(sqlException, message, sql, scope);
	}
	
	public static final void logError(final Exception sqlException, final String message) {
		logError(sqlException, message, null, null);
	}
	
	public static final void logError(final Exception sqlException, final String message,
	    final String sql) {
		logError(sqlException, message, sql, null);
	}
	
	/**
	 * Writes two messages: a short warning with the exception text to the system error writer,
	 * flushed at once, and a full error log entry. The full entry adds the exception message and
	 * the pretty-printed SQL when SQL is given. A blank message is replaced with a default text.
	 */
	public static final void logError(final Exception sqlException, String message,
	    final String sql, final Scope scope) {
		if (StringUtils.isBlank(message))
			message = "TeamPage has encountered an error during a database query or update operation";
		else
			message = message.trim();
		String exceptionMessage;
		if (sqlException == null)
			exceptionMessage = "[no detail available]";
		else
			exceptionMessage = sqlException.getMessage() +
			    " (Please see the log file for further details.)";
		
		Debug.formatWarning(Debug.sysErrPrintWriter, null,
		    message + " " + exceptionMessage);
		Debug.sysErrPrintWriter.flush();
		
		StringBuilder logMessage = new StringBuilder();
		logMessage.append(message);
		if (sql != null) {
			if (sqlException == null)
				logMessage.append("\nAn error occurred during a JDBC query or update " +
				    "operation (or an attempt to handle the results of a query) using the " +
				    "following SQL statement:\n");
			else {
				logMessage.append(": ");
				logMessage.append(sqlException.getMessage());
				logMessage.append("\nThis error occurred during a JDBC query or update " +
				    "operation (or an attempt to handle the results of a query) using the " +
				    "following SQL statement:\n");
			}
			logMessage.append(getPrettyPrintedSql(sql));
			if (sqlException != null)
				logMessage.append("Exception details");
		}
		Debug.logError(sqlException, logMessage.toString(), scope);
	}
	
	public static final void setCurrentQueryResult(Scope scope, Map<String, String> rowData) {
		scope.setVariable(VAR_CURRENT_QUERY_RESULT, rowData);
	}
	
	/**
	 * Returns null when no row has been set in this scope.
	 */
	public static final Map<String, String> getCurrentQueryResult(Scope scope) {
		return scope.getVariable(VAR_CURRENT_QUERY_RESULT, Map.class);
	}
	
	public static final void setLastError(Scope scope, Exception sqlException) {
		scope.setGlobalVariable(VAR_LAST_SQL_EXCEPTION, sqlException);
	}
	
	/**
	 * Read-and-clear: the stored exception is reset to null, so a second call with no new error in
	 * between returns null.
	 */
	public static final Exception getLastError(Scope scope) {
		Exception ret = scope.getGlobalVariable(VAR_LAST_SQL_EXCEPTION, Exception.class);
		setLastError(scope, null);
		return ret;
	}
	
	/**
	 * One typed value bound to a PreparedStatement placeholder; implementations are made by
	 * getArgumentFromTypeAndValue.
	 */
	public interface PreparedStatementArgument {
		public void setArgumentAsParameter(int parameterIndex, PreparedStatement
		    statement) throws SQLException;
	}
	
	/**
	 * Used by singleTransaction, which ignores the boolean from notify and commits whenever notify
	 * returns without throwing.
	 */
	public interface TransactionCallback {
		public boolean notify(Connection conn) throws SQLException;
		public void handleError(SQLException sqlException);
	}

	public interface ConnectionProvider {
		public Connection getConnection() throws SQLException;
	}

	/**
	 * JDBC placeholders are numbered from 1, so the iterator's order must match the order of the
	 * '?' markers in the SQL.
	 */
	public static final void substituteParameters(PreparedStatement statement,
	    Iterator<PreparedStatementArgument> arguments) throws SQLException {
		for (int parameterIndex = 1; arguments.hasNext(); ++parameterIndex)
			arguments.next().setArgumentAsParameter(parameterIndex, statement);
	}
	
	/**
	 * Each setting is restored in its own try, so a failure restoring autocommit does not skip
	 * restoring isolation; both failures are swallowed.
	 */
	public static final void restoreConnectionSettings(Connection conn, int isolation,
	    boolean autocommit) {
		if (conn == null)
			return;
		try {
			conn.setAutoCommit(autocommit);
		} catch (Exception e) {
			// TODO - see if this is ever generated
		}
		try {
			conn.setTransactionIsolation(isolation);
		} catch (Exception e) {
			// TODO - see if this is ever generated
		}
	}
	
	/**
	 * Builds a new map per row, keyed by column name with every value read as a string via
	 * getString; SQL NULL values become null entries. If two columns share a name, the later
	 * column overwrites the earlier one in the map.
	 */
	public static final void handleQueryResults(QueryStatementResult result,
	    Consumer<? super Map<String, String>> callback) throws SQLException {
		ResultSet resultSet = result.getResults();
		ResultSetMetaData m = resultSet.getMetaData();
		int numcols = m.getColumnCount();
		while (resultSet.next()) {
			Map<String, String> h = new HashMap<>();
			for (int i = 1; i <= numcols; i++)
				h.put(m.getColumnName(i), resultSet.getString(i));
			callback.accept(h);
		}
	}
	
	/**
	 * Uses class name and hashCode rather than toString, giving a short reference such as
	 * Foo@1b6d3586 for connection log lines.
	 */
	public static final String toDebugRef(Object obj) {
		return obj.getClass().getName() + '@' + Integer.toHexString(obj.hashCode());
	}
	
	/**
	 * A rollback failure is only logged at info level; the connection is closed regardless and the
	 * close result is returned.
	 */
	public static final boolean rollbackAndReleaseConnection(Connection conn) {
		if (conn == null)
			return true;
		try {
			conn.rollback();
		} catch (Exception e) {
			Debug.logInfo(Debug.jdbc, e, "Rollback failed (this may or may not "
			    + "indicate an interesting condition)");
		}
		return releaseConnection(conn);
	}
	
	public static final boolean releaseConnection(Connection conn) {
		if (conn == null)
			return true;
		try {
			Debug.jdbc.println("releaseConnection for ", toDebugRef(conn));
			conn.close();
			return true;
		} catch (SQLException e) {
			Debug.logWarning(Debug.jdbc, e, "Failed to release connection " + conn);
			return false;
		}
	}
	
	/**
	 * Runs the callback in one serializable transaction with autocommit off, then commits. On any
	 * exception it rolls back, keeps a rollback failure as a suppressed exception, and rethrows.
	 * The outer catch wraps every exception, including a failure to get the connection, in a
	 * TractionRuntimeException. The finally block restores the original settings and closes the
	 * connection whether or not the transaction succeeded.
	 */
	public static final void singleTransaction(ConnectionProvider connProvider,
	    TransactionCallback callback) {
		try {
			Connection conn = connProvider.getConnection();
			int isolation = conn.getTransactionIsolation();
			boolean autocommit = conn.getAutoCommit();
			try {
				conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
				conn.setAutoCommit(false);
				callback.notify(conn);
				conn.commit();
			} catch (Exception e) {
				try {
					conn.rollback();
				} catch (SQLException rollbackException) {
					e.addSuppressed(rollbackException);
				}
				throw e;
			} finally {
				JdbcUtil.restoreConnectionSettings(conn, isolation, autocommit);
				JdbcUtil.releaseConnection(conn);
			}
		} catch (Exception e) {
			throw new TractionRuntimeException(e);
		}
	}
	
	/**
	 * Maps the type names accepted by getArgumentFromTypeAndValue to java.sql.Types codes; the
	 * code is used only when binding SQL NULL.
	 */
	private static enum PreparedStatementParameterType {
		INT(Types.INTEGER),
		BIGINT(Types.BIGINT),
		DOUBLE(Types.DOUBLE),
		BOOLEAN(Types.BOOLEAN),
		CHAR(Types.CHAR),
		VARCHAR(Types.VARCHAR),
		DATE(Types.DATE),
		TIMESTAMP(Types.TIMESTAMP),
		CLOB(Types.CLOB),
		DECIMAL(Types.DECIMAL);
		private final int parameterTypeCode;
		private PreparedStatementParameterType(int code) {
			this.parameterTypeCode = code;
		}
		public final int getParameterTypeCode() {
			return parameterTypeCode;
		}
		/**
		 * Matches names case-insensitively, so "varchar" gives VARCHAR; unknown names give null
		 * instead of throwing.
		 */
		private static final PreparedStatementParameterType fromString(String str) {
			try {
				return PreparedStatementParameterType.valueOf(str.toUpperCase());
			} catch (IllegalArgumentException noSuchConstant) {
				return null;
			}
		}
	}
	
	/**
	 * Binds SQL NULL with the declared type code, which setNull needs to pick the column type.
	 */
	private static final class NullArgument implements PreparedStatementArgument {
		private final int parameterTypeCode;
		private NullArgument(int parameterTypeCode) {
			this.parameterTypeCode = parameterTypeCode;
		}
		@Override
		public final void setArgumentAsParameter(int parameterIndex,
		    PreparedStatement statement) throws SQLException {
			statement.setNull(parameterIndex, parameterTypeCode);
		}
		public final String toString() {
			return "NULL arg";
		}
	}
	
	/**
	 * Holds the converted value; the converters used by the factory return primitives or objects
	 * built from the value, so subclasses never see a null value.
	 */
	private static abstract class AbstractArgument<T>
	    implements PreparedStatementArgument {
		protected final T value;
		protected AbstractArgument(T value) {
			this.value = value;
		}
	}
	
	private static final class IntegerArgument extends AbstractArgument<Integer> {
		private IntegerArgument(Integer value) {
			super(value);
		}
		public final void setArgumentAsParameter(int parameterIndex,
		    PreparedStatement statement) throws SQLException {
			statement.setInt(parameterIndex, value);
		}
		public final String toString() {
			return "INT arg";
		}
	}
	
	private static final class BigIntegerArgument extends AbstractArgument<Long> {
		private BigIntegerArgument(Long value) {
			super(value);
		}
		public final void setArgumentAsParameter(int parameterIndex,
		    PreparedStatement statement) throws SQLException {
			statement.setLong(parameterIndex, value);
		}
		public final String toString() {
			return "BIGINT arg";
		}
	}
	
	private static final class DoubleArgument extends AbstractArgument<Double>  {
		private DoubleArgument(Double value) {
			super(value);
		}
		public final void setArgumentAsParameter(int parameterIndex,
		    PreparedStatement statement) throws SQLException {
			statement.setDouble(parameterIndex, value);
		}
		public final String toString() {
			return "DOUBLE arg";
		}
	}
	
	private static final class BooleanArgument extends AbstractArgument<Boolean>  {
		private BooleanArgument(Boolean value) {
			super(value);
		}
		public final void setArgumentAsParameter(int parameterIndex,
		    PreparedStatement statement) throws SQLException {
			statement.setBoolean(parameterIndex, value);
		}
		public final String toString() {
			return "BOOLEAN arg";
		}
	}
	
	/**
	 * CHAR, VARCHAR and CLOB all bind with setString; the separate classes differ only in their
	 * toString label.
	 */
	private static final class CharArgument extends AbstractArgument<String> {
		private CharArgument(String value) {
			super(value);
		}
		public final void setArgumentAsParameter(int parameterIndex,
		    PreparedStatement statement) throws SQLException {
			statement.setString(parameterIndex, value);
		}
		public final String toString() {
			return "CHAR arg";
		}
	}
	
	private static final class VarcharArgument extends AbstractArgument<String> {
		private VarcharArgument(String value) {
			super(value);
		}
		public final void setArgumentAsParameter(int parameterIndex,
		    PreparedStatement statement) throws SQLException {
			statement.setString(parameterIndex, value);
		}
		public final String toString() {
			return "VARCHAR arg";
		}
	}
	
	private static final class DateArgument extends AbstractArgument<java.sql.Date> {
		private DateArgument(java.sql.Date value) {
			super(value);
		}
		public final void setArgumentAsParameter(int parameterIndex,
		    PreparedStatement statement) throws SQLException {
			statement.setDate(parameterIndex, value);
		}
		public final String toString() {
			return "DATE arg";
		}
	}
	
	private static final class TimestampArgument extends AbstractArgument<Timestamp> {
		private TimestampArgument(Timestamp value) {
			super(value);
		}
		public final void setArgumentAsParameter(int parameterIndex,
		    PreparedStatement statement) throws SQLException {
			statement.setTimestamp(parameterIndex, value);
		}
		public final String toString() {
			return "TIMESTAMP arg";
		}
	}
	
	private static final class ClobArgument extends AbstractArgument<String>  {
		private ClobArgument(String value) {
			super(value);
		}
		public final void setArgumentAsParameter(int parameterIndex,
		    PreparedStatement statement) throws SQLException {
			statement.setString(parameterIndex, value);
		}
		public final String toString() {
			return "CLOB arg";
		}
	}
	
	private static final class DecimalArgument extends AbstractArgument<BigDecimal> {
		private DecimalArgument(BigDecimal value) {
			super(value);
		}
		public final void setArgumentAsParameter(int parameterIndex,
		    PreparedStatement statement) throws SQLException {
			statement.setBigDecimal(parameterIndex, value);
		}
		public final String toString() {
			return "DECIMAL arg";
		}
	}
	
	/**
	 * Returns null for an unknown type name. A null value, or the text "NULL" in any case with
	 * surrounding spaces, becomes a typed NULL for every type except VARCHAR, where "NULL" stays
	 * literal text. Other values are converted by the type-specific helpers below, which throw
	 * TractionRuntimeException on text that cannot be parsed.
	 */
	public static final PreparedStatementArgument getArgumentFromTypeAndValue(
	    String typeName, Object value) {
		PreparedStatementParameterType type =
		    PreparedStatementParameterType.fromString(typeName);
		if (type == null)
			return null;
		// a literal "NULL" value means SQL NULL for every type except VARCHAR
		if (value == null || (!typeName.equalsIgnoreCase("VARCHAR") ?
		    value.toString().trim().equalsIgnoreCase("NULL") : false))
			return new NullArgument(type.getParameterTypeCode());
		switch (type) {
			case INT:
				return new IntegerArgument(getInteger(value));
			case BIGINT:
				return new BigIntegerArgument(getLong(value));
			case DOUBLE:
				return new DoubleArgument(getDouble(value));
			case BOOLEAN:
				return new BooleanArgument(getBoolean(value));
			case CHAR:
				return new CharArgument(value.toString().trim());
			case VARCHAR:
				return new VarcharArgument(value.toString().trim());
			case DATE:
				return new DateArgument(JdbcUtil.getDate(value));
			case TIMESTAMP:
				return new TimestampArgument(JdbcUtil.getTimestamp(value));
			case CLOB:
				return new ClobArgument(value.toString().trim());
			case DECIMAL:
				return new DecimalArgument(getDecimal(value));
		}
		return null;
	}
	
	/**
	 * Pairs the lists by position up to the shorter length, so extra names or values are ignored.
	 * An unknown type name drops its argument, which moves every later argument up one placeholder
	 * position.
	 */
	public static final List<PreparedStatementArgument> getArgumentsFromTypesAndValues(
	    List<String> typeNames, List<?> values) {
		List<PreparedStatementArgument> ret = new ArrayList<>();
		int sz = Math.min(typeNames.size(), values.size());
		PreparedStatementArgument arg;
		for (int i = 0; i < sz; i++) {
			arg = getArgumentFromTypeAndValue(typeNames.get(i), values.get(i));
			if (arg != null)
				ret.add(arg);
		}
		return ret;
	}
	
	/**
	 * Number values are narrowed with intValue, so 3.9 gives 3, while the string "3.9" fails to
	 * parse and throws.
	 */
	private static final int getInteger(Object value) {
		if (value instanceof Number)
			return ((Number)value).intValue();
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new TractionRuntimeException("Could not convert " + value + " to an integer.", e);
		}
	}
	
	private static final long getLong(Object value) {
		if (value instanceof Number)
			return ((Number)value).longValue();
		try {
			return Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new TractionRuntimeException("Could not convert " + value + " to a long.", e);
		}
	}
	
	/**
	 * Always parses the trimmed string form, even for Number values, so an Integer 5 gives 5.0.
	 */
	private static final double getDouble(Object value) {
		try {
			return Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new TractionRuntimeException("Could not convert " + value + " to a double.", e);
		}
	}
	
	/**
	 * Strings are converted by NativeTypeConversion.stringToBoolean with false as its fallback
	 * argument.
	 */
	private static final boolean getBoolean(Object value) {
		if (value instanceof Boolean)
			return (Boolean)value;
		return NativeTypeConversion.stringToBoolean(value.toString().trim(), false);
	}
	
	/**
	 * Integral boxes go through valueOf(long), so no scale is added; Double and Float go through
	 * valueOf(double), so 0.1 becomes exactly 0.1 rather than its binary expansion. Anything else
	 * is parsed from its trimmed string.
	 */
	private static final BigDecimal getDecimal(Object value) {
		if (value instanceof java.math.BigDecimal)
			return (BigDecimal)value;
		if (value instanceof Long || value instanceof Integer ||
		    value instanceof Short || value instanceof Byte)
			return BigDecimal.valueOf(((Number)value).longValue());
		if (value instanceof Double || value instanceof Float)
			return BigDecimal.valueOf(((Number)value).doubleValue());
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new TractionRuntimeException("Could not convert " + value +
			    " to a decimal (java.math.BigDecimal).", e);
		}
	}
	
	/**
	 * Values that are not dates are read as epoch milliseconds through getLong, so "0" gives the
	 * epoch instant.
	 */
	private static final java.sql.Date getDate(Object value) {
		if (value instanceof java.sql.Date)
			return (java.sql.Date)value;
		if (value instanceof java.util.Date)
			return new java.sql.Date(((java.util.Date)value).getTime());
		return new java.sql.Date(getLong(value));
	}
	
	/**
	 * Unlike getDate, numbers are not taken as milliseconds: other values must match
	 * Timestamp.valueOf's yyyy-mm-dd hh:mm:ss[.f...] form, or valueOf throws
	 * IllegalArgumentException.
	 */
	private static final Timestamp getTimestamp(Object value) {
		if (value instanceof java.sql.Timestamp)
			return (java.sql.Timestamp)value;
		if (value instanceof java.util.Date)
			return new java.sql.Timestamp(((java.util.Date)value).getTime());
		return Timestamp.valueOf(value.toString().trim());
	}
	
	public static final StatementFactory createLocalStatementFactory(Connection conn,
	    String sql, List<PreparedStatementArgument> arguments) {
		return new LocalStatementFactory(conn, sql, arguments);
	}
	
	/**
	 * Statement factory over a connection the caller already holds, so connect does nothing. It
	 * always requests a prepared statement, with the stored arguments as its parameters.
	 */
	private static final class LocalStatementFactory extends AbstractStatementFactory {
		private final Connection conn;
		private final String sql;
		private final List<PreparedStatementArgument> arguments;
		private LocalStatementFactory(Connection conn, String sql,
		    List<PreparedStatementArgument> arguments) {
			this.conn = conn;
			this.sql = sql;
			this.arguments = arguments;
		}
		@Override
		public final void connect() {
		}
		@Override
		protected final String getInitSql() {
			return sql;
		}
		@Override
		protected final Connection getConnection() throws SQLException {
			return conn;
		}
		@Override
		protected final boolean usePreparedStatement() {
			return true;
		}
		@Override
		protected final Iterator<PreparedStatementArgument> getArgumentIterator()
		    throws SQLException {
			// A null argument list means a statement with no parameters.
			if (arguments == null)
				return Collections.emptyIterator();
			return arguments.iterator();
		}
	}
	
	/**
	 * Row callback that keeps the converted value of one column. Each row with a non-null value
	 * replaces the previous one, so rows with "3" then "5" leave 5. If no row has the column, or
	 * every value is null, the default passed to the constructor is kept.
	 */
	public static final class SingleValueCollectorConsumer<T>
	    implements Consumer<Map<String, String>> {
		private final String columnName;
		private final Function<String, T> converter;
		private T value;
		public SingleValueCollectorConsumer(String columnName, Function<String, T> converter,
		    T defaultValue) {
			this.columnName = columnName;
			this.converter = converter;
			this.value = defaultValue;
		}
		@Override
		public final void accept(Map<String, String> rowData) {
			String valueStr = rowData.get(columnName);
			if (valueStr == null)
				return;
			this.value = converter.apply(valueStr);
		}
		public final T getValue() {
			return value;
		}
	}
	
	/**
	 * Turns any error passed to handleError into an unchecked TractionRuntimeException.
	 */
	public abstract static class CommonTransactionCallback
	    implements JdbcUtil.TransactionCallback {
		public final void handleError(SQLException sqlException) {
			throw new TractionRuntimeException(sqlException);
		}
	}

	public abstract static class CommonBatchUpdateTransactionCallback
	    extends CommonTransactionCallback {
		/**
		 * Runs the batch on the caller's connection, so inside singleTransaction it is committed
		 * or rolled back with the rest of the transaction.
		 */
		public final boolean notify(Connection conn) throws SQLException {
			JdbcUtil.doBatchUpdate(conn, getSql(), getBatchUpdateInput());
			return true;
		}
		protected abstract String getSql();
		protected abstract JdbcUtil.BatchUpdateIteration getBatchUpdateInput();
	}
	
	/**
	 * Template body that runs once per row placed in the scope by setCurrentQueryResult; it throws
	 * if no row is present.
	 */
	public abstract static class ResultRowCallbackTemplate implements Template {
		public final void eval(Scope scope, PrintWriter out) throws IOException {
			Map<String, String> rowData = JdbcUtil.getCurrentQueryResult(scope);
			if (rowData == null)
				throw new IllegalArgumentException("No column data for this row.");
			handleRow(scope, rowData);
		}
		protected abstract void handleRow(Scope scope, Map<String, String> rowData);
	}
	
	/**
	 * Never returns normally: runtime exceptions are rethrown unchanged and checked ones are
	 * wrapped. The RuntimeException return type lets callers write "throw
	 * getRuntimeExceptionFromQuery(e)" so the compiler sees the path end.
	 */
	public static final RuntimeException getRuntimeExceptionFromQuery(Exception sqlException) {
		if (sqlException instanceof RuntimeException)
			throw (RuntimeException)sqlException;
		else
			throw new TractionRuntimeException(sqlException);
	}
	
	/**
	 * Keeps SQLException as a checked exception for callers that declare it; all other exceptions
	 * take the unchecked path.
	 */
	public static final void throwExceptionFromQuery(Exception sqlException)
	    throws SQLException {
		if (sqlException instanceof SQLException)
			throw (SQLException)sqlException;
		throw getRuntimeExceptionFromQuery(sqlException);
	}
	
	/**
	 * Runs on the caller's connection without changing its settings or committing.
	 */
	public static final BatchUpdateStatementResult doBatchUpdate(Connection conn,
	    String sql, BatchUpdateIteration input) throws SQLException {
		return doBatchUpdate(createLocalStatementFactory(conn, sql, null), input);
	}

	/**
	 * Rolls back any open work, switches to serializable isolation, and runs the batch under the
	 * connection's existing autocommit mode. It commits only when autocommit was off, since
	 * otherwise each statement is already committed. Settings are restored and the connection
	 * closed even on failure.
	 */
	public static final BatchUpdateStatementResult doBatchUpdate(
	    ConnectionProvider connProvider, String sql, BatchUpdateIteration input)
	    throws SQLException {
		Connection conn = connProvider.getConnection();
		int isolation = conn.getTransactionIsolation();
		boolean autocommit = conn.getAutoCommit();
		try {
		  conn.rollback();
		  conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		  BatchUpdateStatementResult result =
		      doBatchUpdate(createLocalStatementFactory(conn, sql, null), input);
		  if (!autocommit)
		    conn.commit();
		  return result;
		} finally {
			JdbcUtil.restoreConnectionSettings(conn, isolation, autocommit);
			JdbcUtil.releaseConnection(conn);
		}
	}

	/**
	 * The fatal exception of a failed run is rethrown, and the finally block still passes the
	 * result to FileUtil.close before it is thrown or returned.
	 */
	public static final BatchUpdateStatementResult doBatchUpdate(StatementFactory factory,
	    BatchUpdateIteration input) throws SQLException {
		StatementExecutor<BatchUpdateStatementResult> query =
		  StatementExecutor.getInstance(factory, BatchUpdateStatementResultProvider.getInstance(input));
		query.run();
		BatchUpdateStatementResult queryResult = query.getResult();
		try {
			if (queryResult.failed())
				JdbcUtil.throwExceptionFromQuery(queryResult.getFatalException());
		} finally {
			FileUtil.close(queryResult);
		}
		return queryResult;
	}
	
	/**
	 * Rolls back any open work and forces serializable isolation with autocommit on, so the single
	 * update commits as it runs; the original settings are restored and the connection closed
	 * afterwards.
	 */
	public static final UpdateStatementResult doUpdate(
	    ConnectionProvider connProvider, String sql,
	    List<PreparedStatementArgument> arguments) throws SQLException {
		Connection conn = connProvider.getConnection();
		int isolation = conn.getTransactionIsolation();
		boolean autocommit = conn.getAutoCommit();
		try {
		  conn.rollback();
		  conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		  conn.setAutoCommit(true);
	  	return doUpdate(createLocalStatementFactory(conn, sql, arguments));
		} finally {
			JdbcUtil.restoreConnectionSettings(conn, isolation, autocommit);
			JdbcUtil.releaseConnection(conn);
		}
	}
	
	public static final UpdateStatementResult doUpdate(Connection conn, String sql)
	    throws SQLException {
		return doUpdate(conn, sql, null);
	}
	
	public static final UpdateStatementResult doUpdate(Connection conn, String sql,
	    List<PreparedStatementArgument> arguments) throws SQLException {
  	return doUpdate(createLocalStatementFactory(conn, sql, arguments));
	}

	/**
	 * Same run, rethrow and close sequence as the batch variant, using the single-update result
	 * provider.
	 */
	public static final UpdateStatementResult doUpdate(StatementFactory factory)
	    throws SQLException {
		StatementExecutor<UpdateStatementResult> query =
		  StatementExecutor.getInstance(factory, UpdateStatementResultProvider.getInstance());
		query.run();
		UpdateStatementResult queryResult = query.getResult();
		try {
			if (queryResult.failed())
				JdbcUtil.throwExceptionFromQuery(queryResult.getFatalException());
		} finally {
			FileUtil.close(queryResult);
		}
		return queryResult;
	}

	/**
	 * Rolls back open work and reads at READ_COMMITTED; the settings are restored and the
	 * connection closed afterwards. SQLExceptions, including one from getConnection, are wrapped
	 * in TractionRuntimeException, so this overload declares no checked exceptions.
	 */
	public static final QueryStatementResult doQuery(
	    ConnectionProvider connProvider, String sql,
	    List<PreparedStatementArgument> arguments,
	    Consumer<? super Map<String, String>> callback) {
		try {
			Connection conn = connProvider.getConnection();
			int isolation = conn.getTransactionIsolation();
			boolean autocommit = conn.getAutoCommit();
			try {
				conn.rollback();
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				return doQuery(createLocalStatementFactory(conn, sql, arguments), callback);
			} finally {
				JdbcUtil.restoreConnectionSettings(conn, isolation, autocommit);
				JdbcUtil.releaseConnection(conn);
			}
		} catch (SQLException sqlException) {
			throw new TractionRuntimeException(sqlException);
		}
	}
	
	/**
	 * Rows reach the callback only when the query succeeds, and before the result is passed to
	 * FileUtil.close. Callers should consume data in the callback rather than from the returned
	 * result.
	 */
	public static final QueryStatementResult doQuery(StatementFactory factory,
	    Consumer<? super Map<String, String>> callback) throws SQLException {
		StatementExecutor<QueryStatementResult> query =
		  StatementExecutor.getInstance(factory, QueryStatementResultProvider.getInstance());
		query.run();
		QueryStatementResult queryResult = query.getResult();
		try {
			if (queryResult.failed())
				JdbcUtil.throwExceptionFromQuery(queryResult.getFatalException());
			else
				handleQueryResults(queryResult, callback);
		} finally {
			FileUtil.close(queryResult);
		}
		return queryResult;
	}
}
