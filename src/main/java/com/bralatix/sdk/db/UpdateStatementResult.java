package com.bralatix.sdk.db;

/**
 * Result of an update statement; the status code is its only extra.
 */
public interface UpdateStatementResult
  extends StatementResult
{

  /**
   * @return
   *         The result status code of the update statement.
   */
  int getResultStatusCode();

}
