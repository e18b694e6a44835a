package com.bralatix.sdk.db;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * {@link StatementResultProvider} class for update statements.
 */
public final class UpdateStatementResultProvider extends AbstractStatementResultProvider<UpdateStatementResult> {

	//*****************************
	// Static methods
	//*****************************

	public static final UpdateStatementResultProvider getInstance() {
		return new UpdateStatementResultProvider();
	}

	//*****************************
	// Constructor
	//*****************************

	private UpdateStatementResultProvider() {
		// Nothing more to do.
	}

	//*****************************
	// AbstractStatementResultProvider Methods
	//*****************************

	@Override
	public final UpdateStatementResult getFailedConnectionResult(Exception cause) {
		return new ConnectionFailedResult(cause);
	}

	@Override
	public final UpdateStatementResult getFailedToGetSqlResult(Exception cause) {
		return new OtherFailedResult(cause);
	}

	@Override
	public final UpdateStatementResult getFailedToGetStatementResult(Exception cause, String sql) {
		return new SetupFailedResult(cause, sql);
	}

	@Override
	public final UpdateStatementResult getStatementExecutionResult(Statement statement, String sql) throws SQLException {
		// The update runs here, so an SQLException reaches StatementExecutor as an execution failure.
		return new SuccessfulUpdateStatementResult(statement, sql, JdbcUtil.getUpdateResultStatusCode(statement, sql));
	}

	@Override
	public final UpdateStatementResult getFailedExecutionResult(Statement statement, Exception cause, String sql) {
		return new FailedStatementResult(statement, cause, sql);
	}

	@Override
	public final UpdateStatementResult getUnexpectedFailureResult(Exception cause) {
		return new OtherFailedResult(cause);
	}

	//*****************************
	// Private classes
	//*****************************

	private static final class SuccessfulUpdateStatementResult extends SuccessfulStatementResult implements UpdateStatementResult {

		private final int resultStatusCode;

		private SuccessfulUpdateStatementResult(Statement statement, String sql, int resultStatusCode) {
			super(statement, sql);
			this.resultStatusCode = resultStatusCode;
		}

		@Override
		public final int getResultStatusCode() {
			return resultStatusCode;
		}

		@Override
		protected final void closeResults() {
			// Update statements don't have ResultSets to close
		}
	}
}
