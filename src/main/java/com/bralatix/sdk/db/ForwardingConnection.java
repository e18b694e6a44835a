package com.bralatix.sdk.db;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A {@link Connection} that forwards every call to the connection returned by {@link #delegate()}. Subclasses
 * override the methods whose behaviour they change.
 */
public abstract class ForwardingConnection implements Connection {

	protected ForwardingConnection() {
	}

	/**
	 * @return The connection the calls are forwarded to.
	 */
	protected abstract Connection delegate();

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return iface.isInstance(this) ? iface.cast(this) : delegate().unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || delegate().isWrapperFor(iface);
	}

	@Override
	public Statement createStatement() throws SQLException {
		return delegate().createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String arg) throws SQLException {
		return delegate().prepareStatement(arg);
	}

	@Override
	public CallableStatement prepareCall(String arg) throws SQLException {
		return delegate().prepareCall(arg);
	}

	@Override
	public String nativeSQL(String arg) throws SQLException {
		return delegate().nativeSQL(arg);
	}

	@Override
	public void setAutoCommit(boolean arg) throws SQLException {
		delegate().setAutoCommit(arg);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return delegate().getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		delegate().commit();
	}

	@Override
	public void rollback() throws SQLException {
		delegate().rollback();
	}

	@Override
	public void close() throws SQLException {
		delegate().close();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return delegate().isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return delegate().getMetaData();
	}

	@Override
	public void setReadOnly(boolean arg) throws SQLException {
		delegate().setReadOnly(arg);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return delegate().isReadOnly();
	}

	@Override
	public void setCatalog(String arg) throws SQLException {
		delegate().setCatalog(arg);
	}

	@Override
	public String getCatalog() throws SQLException {
		return delegate().getCatalog();
	}

	@Override
	public void setTransactionIsolation(int arg) throws SQLException {
		delegate().setTransactionIsolation(arg);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return delegate().getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return delegate().getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		delegate().clearWarnings();
	}

	@Override
	public Statement createStatement(int arg0, int arg1) throws SQLException {
		return delegate().createStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
		return delegate().prepareStatement(arg0, arg1, arg2);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
		return delegate().prepareCall(arg0, arg1, arg2);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return delegate().getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> arg) throws SQLException {
		delegate().setTypeMap(arg);
	}

	@Override
	public void setHoldability(int arg) throws SQLException {
		delegate().setHoldability(arg);
	}

	@Override
	public int getHoldability() throws SQLException {
		return delegate().getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return delegate().setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String arg) throws SQLException {
		return delegate().setSavepoint(arg);
	}

	@Override
	public void rollback(Savepoint arg) throws SQLException {
		delegate().rollback(arg);
	}

	@Override
	public void releaseSavepoint(Savepoint arg) throws SQLException {
		delegate().releaseSavepoint(arg);
	}

	@Override
	public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
		return delegate().createStatement(arg0, arg1, arg2);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return delegate().prepareStatement(arg0, arg1, arg2, arg3);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return delegate().prepareCall(arg0, arg1, arg2, arg3);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
		return delegate().prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
		return delegate().prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
		return delegate().prepareStatement(arg0, arg1);
	}

	@Override
	public Clob createClob() throws SQLException {
		return delegate().createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return delegate().createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return delegate().createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return delegate().createSQLXML();
	}

	@Override
	public boolean isValid(int arg) throws SQLException {
		return delegate().isValid(arg);
	}

	@Override
	public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
		delegate().setClientInfo(arg0, arg1);
	}

	@Override
	public void setClientInfo(Properties arg) throws SQLClientInfoException {
		delegate().setClientInfo(arg);
	}

	@Override
	public String getClientInfo(String arg) throws SQLException {
		return delegate().getClientInfo(arg);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return delegate().getClientInfo();
	}

	@Override
	public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
		return delegate().createArrayOf(arg0, arg1);
	}

	@Override
	public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
		return delegate().createStruct(arg0, arg1);
	}

	@Override
	public void setSchema(String arg) throws SQLException {
		delegate().setSchema(arg);
	}

	@Override
	public String getSchema() throws SQLException {
		return delegate().getSchema();
	}

	@Override
	public void abort(Executor arg) throws SQLException {
		delegate().abort(arg);
	}

	@Override
	public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
		delegate().setNetworkTimeout(arg0, arg1);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return delegate().getNetworkTimeout();
	}
}
