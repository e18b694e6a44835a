/*
 * Closeable outcome of one statement run, with flags telling whether and at which stage it failed,
 * plus the SQL and fatal exception.
 */
package com.bralatix.sdk.db;

import java.io.Closeable;

public interface StatementResult
  extends Closeable
{

  boolean failed();

  boolean connectionFailed();

  boolean otherSetupFailed();

  boolean statementFailed();

  boolean otherFailed();

  String getSql();

  Exception getFatalException();

}
