package com.bralatix.sdk.db;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Base class for {@link StatementResultProvider} implementations that fetch results from a database, including the
 * type-independent default implementations for the {@link StatementResult} types for failed results.
 */
public abstract class AbstractStatementResultProvider<R extends StatementResult> implements StatementResultProvider<R> {

	/**
	 * Used when the failure came before any statement existed, so it implements every result type,
	 * and a single object can stand in for a query, update or batch result.
	 */
	protected abstract static class GenericFailureResult implements QueryStatementResult, UpdateStatementResult, BatchUpdateStatementResult {

		private final Exception cause;
		private final String sql;

		protected GenericFailureResult(Exception cause, String sql) {
			this.cause = cause;
			this.sql = sql;
		}

		@Override
		public final boolean failed() {
			return true;
		}

		/**
		 * This reports false even though failed() reports true; statementFailed is only true when
		 * execution itself failed.
		 */
		@Override
		public final boolean statementFailed() {
			// The failure happened before any statement was executed
			return false;
		}

		@Override
		public final void close() {
			// No statement or results were created, so there is nothing to close
		}

		@Override
		public final String getSql() {
			return sql;
		}

		@Override
		public Exception getFatalException() {
			return cause;
		}

		@Override
		public final ResultSet getResults() {
			// These subclasses failed, so they don't have a ResultSet
			return null;
		}

		@Override
		public final int getResultStatusCode() {
			// Integer.MIN_VALUE marks that no update count is available.
			return Integer.MIN_VALUE;
		}

		@Override
		public final int[] getResultStatusCodes() {
			return new int[0];
		}
	}

	/**
	 * Holds the created statement, so closing the result also closes that statement.
	 */
	protected abstract static class SqlStatementResult implements StatementResult {

		private final Statement statement;
		protected final String sql;

		protected SqlStatementResult(Statement statement, String sql) {
			this.statement = statement;
			this.sql = sql;
		}

		@Override
		public final boolean connectionFailed() {
			// A statement was created, so the connection was valid
			return false;
		}

		@Override
		public final boolean otherSetupFailed() {
			// A statement was created, so the setup succeeded
			return false;
		}

		@Override
		public final boolean otherFailed() {
			// The statement either succeeded or failed itself
			return false;
		}

		@Override
		public final void close() {
			// The statement is closed before the subclass results.
			JdbcUtil.closeStatement(statement);
			closeResults();
		}

		protected abstract void closeResults();

		@Override
		public final String getSql() {
			return sql;
		}
	}

	protected abstract static class SuccessfulStatementResult extends SqlStatementResult {

		protected SuccessfulStatementResult(Statement statement, String sql) {
			super(statement, sql);
		}

		@Override
		public final boolean failed() {
			return false;
		}

		@Override
		public final boolean statementFailed() {
			return false;
		}

		@Override
		public final Exception getFatalException() {
			// These subclasses succeeded, so they didn't encounter a fatal exception
			return null;
		}
	}

	/**
	 * The statement was created but failed to execute; close still releases that statement.
	 */
	protected static class FailedStatementResult extends SqlStatementResult implements QueryStatementResult, UpdateStatementResult, BatchUpdateStatementResult {

		private final Exception cause;

		protected FailedStatementResult(Statement statement, Exception cause, String sql) {
			super(statement, sql);
			this.cause = cause;
		}

		@Override
		public final boolean failed() {
			return true;
		}

		@Override
		public final boolean statementFailed() {
			// The statement itself failed during execution
			return true;
		}

		@Override
		public final Exception getFatalException() {
			return cause;
		}

		@Override
		public final int getResultStatusCode() {
			return Integer.MIN_VALUE;
		}

		@Override
		public final int[] getResultStatusCodes() {
			return new int[0];
		}

		@Override
		public final ResultSet getResults() {
			// These subclasses failed, so they don't have a ResultSet
			return null;
		}

		@Override
		protected final void closeResults() {
			// Failed, so it doesn't have a result set to close
		}
	}

	protected static class ConnectionFailedResult extends GenericFailureResult {

		protected ConnectionFailedResult(Exception cause) {
			// The SQL is null because it was never obtained.
			super(cause, null);
		}

		@Override
		public boolean connectionFailed() {
			return true;
		}

		@Override
		public boolean otherSetupFailed() {
			// Only the connection failed
			return false;
		}

		@Override
		public boolean otherFailed() {
			// Only the connection failed
			return false;
		}
	}

	protected static class SetupFailedResult extends GenericFailureResult {

		protected SetupFailedResult(Exception cause, String sql) {
			super(cause, sql);
		}

		@Override
		public boolean connectionFailed() {
			// The connection was available
			return false;
		}

		@Override
		public boolean otherSetupFailed() {
			// Other setup failing means the connection must have succeeded
			return true;
		}

		@Override
		public boolean otherFailed() {
			// The failure happened during setup
			return false;
		}
	}

	protected static class OtherFailedResult extends GenericFailureResult {

		protected OtherFailedResult(Exception cause) {
			// The SQL is null here; it is not known at this stage.
			super(cause, null);
		}

		@Override
		public boolean connectionFailed() {
			// The connection was available
			return false;
		}

		@Override
		public boolean otherSetupFailed() {
			// The failure was not in the statement setup
			return false;
		}

		@Override
		public boolean otherFailed() {
			// This subclass failed somehow, but not on the set-up SQL
			return true;
		}
	}
}
