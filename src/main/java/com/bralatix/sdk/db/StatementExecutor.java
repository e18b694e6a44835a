/*
 * Runs one SQL statement at most once through a StatementFactory and records the outcome as a
 * result built by a StatementResultProvider. run walks the stages connect, getSql, getStatement,
 * execution and onStatementExecuted, and the first failing stage decides which provider method
 * builds the result. run and getResult both synchronize on the executor, so another thread can
 * read the result once run finishes.
 */
package com.bralatix.sdk.db;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;

import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.StringUtils;

public final class StatementExecutor<R extends StatementResult>
  implements Runnable
{

  private final StatementFactory factory;
  private final StatementResultProvider<R> provider;

  /**
   * Set by run; once non-null, further run calls do nothing.
   */
  private R result;

  /**
   * Carries the SQL as status detail for the executing thread; whitespace is collapsed only when
   * toString is called.
   */
  private static final class SQLQueryDetails {
    
    private final String usingSql;
    
    private SQLQueryDetails( String usingSql ) {
      this.usingSql = usingSql;
    }
    
    @Override
    public final String toString() {
      return StringUtil.collapseAndNormalizeWhitespace( usingSql, false );
    }
  }

  public static final <R extends StatementResult>
    StatementExecutor<R> getInstance(
      StatementFactory factory, StatementResultProvider<R> provider)
  {
    return new StatementExecutor<>(factory, provider);
  }

  private StatementExecutor(
    StatementFactory factory, StatementResultProvider<R> provider)
  {
    this.factory = factory;
    this.provider = provider;
  }

  @Override
  public final synchronized void run() {
    if (result != null) {
      return;
    }
    safeCreateAndExecuteStatement();
  }

  /**
   * Throws until run has stored a result, for example when run has not yet been called.
   */
  public final synchronized R getResult() {
    if (result == null) {
      throw new IllegalStateException(
        "Can't retreive result before query has been run.");
    }
    return result;
  }

  /**
   * Catches RuntimeExceptions that escape the stage handling, such as one thrown by a provider
   * method, and records them as an unexpected failure.
   */
  private final void safeCreateAndExecuteStatement() {
    try {
      createAndExecuteStatement();
    } catch (RuntimeException e) {
      result = provider.getUnexpectedFailureResult(e);
    }
  }

  private final void createAndExecuteStatement() {
    try {
      factory.connect();
    } catch (Exception e) {
      result = provider.getFailedConnectionResult(e);
      return;
    }
    String sql = null;
    try {
      sql = factory.getSql();
      // Null or whitespace-only SQL is reported as a SQL lookup failure instead of being executed.
      if (StringUtils.isBlank(sql)) {
        throw new IllegalArgumentException("No SQL to run.");
      }
    } catch (Exception e) {
      result = provider.getFailedToGetSqlResult(e);
      return;
    }
    Statement statement = null;
    try {
      statement = factory.getStatement();
    } catch (Exception e) {
      result = provider.getFailedToGetStatementResult(e, sql);
      return;
    }
    try {
      ThreadLocalData.addStatusDetails( new SQLQueryDetails( sql ) );
      try {
        result = getStatementExecutionResult(statement, sql);
      } finally {
        // Removed in finally, so the status detail does not outlive the execution even when it
        // throws.
        ThreadLocalData.removeStatusDetails();
      }
      // If this throws, the success result already stored is replaced by a failed execution
      // result.
      factory.onStatementExecuted(statement);
    } catch (Exception e) {
      result = provider.getFailedExecutionResult(statement, e, sql);
    }
  }

  private final R
    getStatementExecutionResult(Statement statement, String sql)
      throws SQLException
  {
    // Closing the started timer resource ends the timing whether execution returns or throws.
    try (Resource runningTimer = factory.getOtherTimer().start()) {
      return provider.getStatementExecutionResult(statement, sql);
    }
  }

}
