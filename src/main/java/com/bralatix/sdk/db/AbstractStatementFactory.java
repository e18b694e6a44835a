package com.bralatix.sdk.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

/**
 * Base class for {@link StatementFactory}.
 */
public abstract class AbstractStatementFactory implements StatementFactory {

	private String sql;
	private final int maxResultsPerFetch;

	//******************************
	// Constructor
	//******************************

	/**
	 * Constructor.
	 *
	 * @param maxResultsPerFetch see {@link Statement#setFetchSize(int)}
	 */
	public AbstractStatementFactory(final int maxResultsPerFetch) {
		this.maxResultsPerFetch = maxResultsPerFetch;
	}

	//******************************
	// Template Methods
	//******************************

	@Override
	public final String getSql() {
		// The SQL is computed lazily once; a null result from getInitSql is requested again on the
		// next call.
		if (sql == null) {
			sql = getInitSql();
		}
		return sql;
	}

	@Override
	public Statement getStatement() throws SQLException {
		final Statement statement;
		if (usePreparedStatement()) {
			statement = getPreparedStatement();
		} else {
			statement = getDefaultReadOnlyStatement();
		}
		// Zero or a negative value leaves the driver's default fetch size in place.
		if (maxResultsPerFetch > 0) {
			statement.setFetchSize(maxResultsPerFetch);
		}
		return statement;
	}

	private final PreparedStatement getPreparedStatement() throws SQLException {
		// Parameters are bound right after preparation, so the returned statement is ready to
		// execute.
		final PreparedStatement statement = getConnection().prepareStatement(getSql());
		try {
			JdbcUtil.substituteParameters(statement, getArgumentIterator());
		} catch (final SQLException e) {
			// A failure to close is only logged, so the original exception is kept.
			JdbcUtil.closeStatement(statement);
			throw e;
		}
		return statement;
	}

	private final Statement getDefaultReadOnlyStatement() throws SQLException {
		// Scroll-insensitive, read-only results let callers move both ways through the rows.
		return getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * Does nothing by default; subclasses may override it.
	 */
	@Override
	public void onStatementExecuted(Statement statement) throws SQLException {
	}

	//******************************
	// Abstract Methods
	//******************************

	/**
	 * Get the initial SQL to perform
	 * @return the SQL
	 */
	protected abstract String getInitSql();

	protected abstract Connection getConnection() throws SQLException;

	/**
	 * Whether to use a prepared statement with the arguments from {@link #getArgumentIterator()} substituted in.
	 *
	 * @return whether to use a prepared statement
	 */
	protected abstract boolean usePreparedStatement();

	/**
	 * Get the arguments to potentially substitute into the SQL during execution
	 * @return the iterator
	 * @throws SQLException if unable to prepare the argument iterator for some reason
	 */
	protected abstract Iterator<? extends JdbcUtil.PreparedStatementArgument> getArgumentIterator() throws SQLException;
}
