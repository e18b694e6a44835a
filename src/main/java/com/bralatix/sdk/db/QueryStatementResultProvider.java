/*
 * Turns each outcome of StatementExecutor's stages into a QueryStatementResult: connection, SQL
 * lookup, statement creation, execution and unexpected failures each map to a failure result
 * class. A successful run wraps the ResultSet from JdbcUtil.getResultSet. The provider has no
 * fields, so one instance can serve any executor.
 */
package com.bralatix.sdk.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class QueryStatementResultProvider
  extends AbstractStatementResultProvider<QueryStatementResult>
{

  /**
   * Returns a new provider per call; since it holds no state, sharing one would behave the same.
   */
  public static final QueryStatementResultProvider getInstance() {
    return new QueryStatementResultProvider();
  }

  private QueryStatementResultProvider() {
    // Nothing more to do.
  }

  @Override
  public final QueryStatementResult getFailedConnectionResult(Exception cause)
  {
    return new ConnectionFailedResult(cause);
  }

  /**
   * Shares OtherFailedResult with getUnexpectedFailureResult, so these two cases cannot be told
   * apart by result class.
   */
  @Override
  public final QueryStatementResult getFailedToGetSqlResult(Exception cause) {
    return new OtherFailedResult(cause);
  }

  @Override
  public final QueryStatementResult getFailedToGetStatementResult(
    Exception cause, String sql)
  {
    return new SetupFailedResult(cause, sql);
  }

  @Override
  public final QueryStatementResult
    getStatementExecutionResult(Statement statement, String sql)
      throws SQLException
  {
    // The query runs inside this call; an SQLException propagates to StatementExecutor, which
    // turns it into a failed execution result.
    return new SuccessfulQueryStatementResult(
      statement, sql, JdbcUtil.getResultSet(statement, sql));
  }

  @Override
  public final QueryStatementResult getFailedExecutionResult(
    Statement statement, Exception cause, String sql)
  {
    return new FailedStatementResult(statement, cause, sql);
  }

  @Override
  public final QueryStatementResult getUnexpectedFailureResult(Exception cause)
  {
    return new OtherFailedResult(cause);
  }

  private static final class SuccessfulQueryStatementResult
    extends SuccessfulStatementResult
    implements QueryStatementResult
  {

    private final ResultSet results;

    public SuccessfulQueryStatementResult(
      Statement statement, String sql, ResultSet results)
    {
      super(statement, sql);
      this.results = results;
    }

    @Override
    public final ResultSet getResults() {
      return results;
    }

    /**
     * Releases the result set this object holds through JdbcUtil.
     */
    @Override
    protected final void closeResults() {
      JdbcUtil.closeResultSet(results);
    }
  }

}
