/*
 * A statement result that also gives access to a query's ResultSet.
 */
package com.bralatix.sdk.db;

import java.sql.ResultSet;

public interface QueryStatementResult
  extends StatementResult
{
  ResultSet getResults();
}
