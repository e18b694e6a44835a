/*
 * Supplies the connection, SQL and Statement that StatementExecutor uses, in the order connect,
 * getSql, getStatement, then onStatementExecuted after execution succeeds.
 */
package com.bralatix.sdk.db;

import com.bralatix.sdk.util.Timer;

import java.sql.SQLException;
import java.sql.Statement;

public interface StatementFactory {

  void connect() throws SQLException;

  String getSql();

  Statement getStatement() throws SQLException;

  void onStatementExecuted(Statement statement) throws SQLException;

  default Timer getOtherTimer() {
    return Timer.NO_OP;
  }
}
