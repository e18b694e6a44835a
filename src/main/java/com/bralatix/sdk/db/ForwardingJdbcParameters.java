/*
 * Wraps another JdbcParameters so that a subclass can replace selected behaviour while every other
 * call passes straight through to delegate(). Each method forwards unchanged, including the
 * interface's default ones. As a result, the delegate's own getPoolUrl, getDescription,
 * getStatusDescription and checkAvailableX run, rather than the defaults evaluated against this
 * wrapper.
 */
package com.bralatix.sdk.db;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.ConnectionFactory;

public abstract class ForwardingJdbcParameters
  extends ForwardingObject
  implements JdbcParameters
{
  /**
   * Called again on every forwarded method, so an implementation should return the same target
   * each time or calls may reach different parameter sets.
   */
  @Override
  protected abstract JdbcParameters delegate();

  @Override
  public JdbcType getType() {
    return delegate().getType();
  }

  @Override
  public String getUrl() {
    return delegate().getUrl();
  }

  @Override
  public String getUser() {
    return delegate().getUser();
  }

  @Override
  public ConnectionFactory createConnectionFactory() {
    return delegate().createConnectionFactory();
  }

  @Override
  public String getPoolKey() {
    return delegate().getPoolKey();
  }

  @Override
  public String getPoolUrl() {
    return delegate().getPoolUrl();
  }

  @Override
  public Connection getConnection() throws SQLException {
    return delegate().getConnection();
  }

  @Override
  public Connection getConnectionForTest() throws SQLException {
    return delegate().getConnectionForTest();
  }

  @Override
  public ConnectionWrapper getWrappedConnection() throws SQLException {
    return delegate().getWrappedConnection();
  }

  /**
   * Because the default is forwarded, the description comes from the delegate's type with the
   * delegate, not this wrapper, as argument; an overridden getType here does not change it.
   */
  @Override
  public String getDescription() {
    return delegate().getDescription();
  }

  @Override
  public String getStatusDescription() {
    return delegate().getStatusDescription();
  }

  @Override
  public void saveInstance(PutProperty namespace) {
    delegate().saveInstance(namespace);
  }

  @Override
  public void modifyScopeForEditor(Scope scope, GetProperty namespace) {
    delegate().modifyScopeForEditor(scope, namespace);
  }

  @Override
  public void checkAvailableX() throws IOException, SQLException {
    delegate().checkAvailableX();
  }
}
