/*
 * Builds a BatchUpdateStatementResult for each outcome of running a batch update: connection
 * failure, failure to get the SQL, statement setup failure, execution failure, unexpected failure
 * and success. Failure outcomes reuse the shared result classes from the base provider. Success
 * reads status codes through JdbcUtil using the batch input held since construction. Results that
 * carry a statement close it when the result is closed.
 */
package com.bralatix.sdk.db;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * {@link StatementResultProvider} class for batch update queries.
 */
public final class BatchUpdateStatementResultProvider extends AbstractStatementResultProvider<BatchUpdateStatementResult> {

	//*****************************
	// Instance fields
	//*****************************

	private final JdbcUtil.BatchUpdateIteration input;

	//*****************************
	// Static methods
	//*****************************

	public static final BatchUpdateStatementResultProvider getInstance(final JdbcUtil.BatchUpdateIteration input) {
		return new BatchUpdateStatementResultProvider(input);
	}

	//*****************************
	// Constructor
	//*****************************

	private BatchUpdateStatementResultProvider(final JdbcUtil.BatchUpdateIteration input) {
		this.input = input;
	}

	//*****************************
	// AbstractStatementResultProvider Methods
	//*****************************

	@Override
	public final BatchUpdateStatementResult getFailedConnectionResult(Exception cause) {
		return new ConnectionFailedResult(cause);
	}

	@Override
	public final BatchUpdateStatementResult getFailedToGetSqlResult(Exception cause) {
		// Both this and the unexpected-failure case build an OtherFailedResult with null SQL, so
		// callers cannot tell the two apart from the result alone.
		return new OtherFailedResult(cause);
	}

	@Override
	public final BatchUpdateStatementResult getFailedToGetStatementResult(Exception cause, String sql) {
		// Unlike the connection and other failures, a setup failure keeps the SQL, because the SQL
		// was already obtained.
		return new SetupFailedResult(cause, sql);
	}

	@Override
	public final BatchUpdateStatementResult getStatementExecutionResult(Statement statement, String sql) throws SQLException {
		// The status codes are read before the result is built, so a SQLException from that read
		// propagates to the caller instead of producing a result.
		return new SuccessfulBatchUpdateStatementResult(statement, sql, JdbcUtil.getUpdateResultStatusCodes(input, statement, sql));
	}

	@Override
	public final BatchUpdateStatementResult getFailedExecutionResult(Statement statement, Exception cause, String sql) {
		// The failed result still holds the statement so that close() releases it.
		return new FailedStatementResult(statement, cause, sql);
	}

	@Override
	public final BatchUpdateStatementResult getUnexpectedFailureResult(Exception cause) {
		return new OtherFailedResult(cause);
	}

	//*****************************
	// Private classes
	//*****************************

	private static final class SuccessfulBatchUpdateStatementResult extends SuccessfulStatementResult implements BatchUpdateStatementResult {

		private final int[] resultStatusCodes;

		protected SuccessfulBatchUpdateStatementResult(Statement statement, String sql, int[] resultStatusCodes) {
			super(statement, sql);
			this.resultStatusCodes = resultStatusCodes;
		}

		@Override
		public final int[] getResultStatusCodes() {
			// The array is returned without copying, so a caller's changes to it are visible to
			// later callers.
			return resultStatusCodes;
		}

		/**
		 * close() still closes the statement through the base class; only the result-set step is
		 * empty.
		 */
		@Override
		protected final void closeResults() {
			// Batch statements don't have ResultSets to close
		}
	}
}
