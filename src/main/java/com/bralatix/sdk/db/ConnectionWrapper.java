package com.bralatix.sdk.db;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.sql.Connection;
import java.util.Objects;

/**
 * An implementation of {@link Connection} that specifically exports the source {@link JdbcParameters} for the
 * particular Connection, and which forwards its calls to the wrapped Connection.
 */
public final class ConnectionWrapper extends ForwardingConnection {

	public static final String VAR_DB_NEWCONNECTION = "db.newconnection";
	public static final String VAR_DB_DRIVER = "com.bralatix.dbconnect.driver";
	public static final String VAR_DB_URL = "db.connect.url";

	private final Connection conn;
	private final JdbcParameters params;

	/**
	 * Only the original wrapper releases the connection when closed; nested copies leave it open.
	 */
	private final boolean original;

	//***************************
	// Static Methods
	//***************************

	public static final ConnectionWrapper createInstance(final Connection conn, final JdbcParameters params) {
		Objects.requireNonNull(conn, "Connection");
		Objects.requireNonNull(params, "JDBC parameters");
		return new ConnectionWrapper(conn, params, true);
	}

	//***************************
	// Constructor
	//***************************

	private ConnectionWrapper(final Connection conn, final JdbcParameters params, final boolean original) {
		this.conn = conn;
		this.params = params;
		this.original = original;
	}

	//***************************
	// ForwardingConnection Methods
	//***************************

	@Override
	protected final Connection delegate() {
		return conn;
	}

	@Override
	public final void close() {
		// Closing a nested copy does nothing, so the outer owner keeps the connection.
		if (original && conn != null) {
			JdbcUtil.releaseConnection(conn);
		}
	}

	//***************************
	// Support Methods
	//***************************

	/**
	 * Return a nested-use wrapper with the same underlying Connection and parameters, which does not release the
	 * Connection on close.
	 */
	public final ConnectionWrapper getCopyForNestedUse() {
		Debug.jdbc.println("sharing connection ", params, " -> ", conn);
		// Copying a copy returns it unchanged, so there is only ever one level of non-owning
		// wrapper.
		if (original) {
			return new ConnectionWrapper(conn, params, false);
		} else {
			return this;
		}
	}

	/**
	 * Get the parameters
	 * @return the parameters
	 */
	public final JdbcParameters getParameters() {
		return params;
	}

	/**
	 * Decide whether the provided {@link JdbcParameters} represent the same source as the backing Connection.
	 *
	 * @param otherParams the other parameters
	 * @return whether the other parameters are equivalent
	 */
	public final boolean canBeSharedFor(final JdbcParameters otherParams) {
		// Sharing requires equal parameters and a connection that is still open.
		return conn != null
				&& Objects.equals(params, otherParams)
				&& JdbcUtil.isOpen(conn);
	}

	/**
	 * Set variables in the given {@link Scope} from the wrapped connection.
	 *
	 * @param scope the scope
	 * @return whether a connection was available
	 */
	public final boolean modifyScope(final Scope scope) {
		// The scope's current wrapper is set even when the connection is null, and in that case no
		// variables are exported.
		scope.setCurrent(ConnectionWrapper.class, this);
		if (conn == null) {
			return false;
		}
		scope.putBooleanProperty(VAR_DB_NEWCONNECTION, original);
		scope.setVariable(VAR_DB_DRIVER, params.getType().getDriverClassSpec());
		scope.setVariable(VAR_DB_URL, params.getUrl());
		params.getType().saveDriverSpecificProperties(scope.getNamespace("db_spc"));
		return true;
	}
}
