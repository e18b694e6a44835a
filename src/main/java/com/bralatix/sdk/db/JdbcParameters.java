/*
 * Describes one configured database connection: its JdbcType, URL and user, how to build a DBCP
 * ConnectionFactory and pool key, and how to open connections. The description, status text and
 * availability check default to asking the type and passing this object back in.
 */
package com.bralatix.sdk.db;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.ConnectionFactory;

public interface JdbcParameters {

  JdbcType getType();

  String getUrl();

  String getUser();

  ConnectionFactory createConnectionFactory();

  String getPoolKey();

  /**
   * Example: pool key "main" gives "jdbc:apache:commons:dbcp:main", the URL form used by the
   * Commons DBCP pooling driver.
   */
  default String getPoolUrl() {
    return "jdbc:apache:commons:dbcp:" + getPoolKey();
  }

  Connection getConnection() throws SQLException;

  /**
   * Auto-commit is switched off so the caller's changes stay uncommitted; if switching fails, the
   * connection is released before rethrowing so it is not leaked.
   */
  default Connection getConnectionForTest() throws SQLException {
    Connection conn = getConnection();
    try {
      conn.setAutoCommit(false);
      return conn;
    } catch (SQLException e) {
      JdbcUtil.releaseConnection(conn);
      throw e;
    }
  }

  ConnectionWrapper getWrappedConnection() throws SQLException;

  default String getDescription() {
    return getType().getDescription(this);
  }

  default String getStatusDescription() {
    return getType().getStatusDescription(this);
  }

  void saveInstance(PutProperty namespace);

  void modifyScopeForEditor(Scope scope, GetProperty namespace);

  default void checkAvailableX() throws IOException, SQLException {
    getType().checkAvailableX(this);
  }
}
