/*
 * Builds the result object for each stage outcome StatementExecutor can reach, from connection
 * failure through successful execution to unexpected failure.
 */
package com.bralatix.sdk.db;

import java.sql.SQLException;
import java.sql.Statement;

public interface StatementResultProvider<R extends StatementResult> {

  R getFailedConnectionResult(Exception cause);

  R getFailedToGetSqlResult(Exception cause);

  R getFailedToGetStatementResult(Exception cause, String sql);

  R getStatementExecutionResult(Statement statement, String sql)
    throws SQLException;

  R getFailedExecutionResult(Statement statement, Exception cause, String sql);

  R getUnexpectedFailureResult(Exception cause);

}
