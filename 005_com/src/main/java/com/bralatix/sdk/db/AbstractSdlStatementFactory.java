package com.bralatix.sdk.db;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Base class for {@link StatementFactory} that fetch information from an SDL {@link Tag} and {@link Scope}.
 */
public abstract class AbstractSdlStatementFactory extends AbstractStatementFactory {

	public static final String ATTR_USE_PREPARED = "prepared";

	protected final Tag tag;
	protected final Scope scope;

	protected String sql;

	//******************************
	// Static methods
	//******************************

	/**
	 * Gets the connection currently set in the given SDL {@link Scope}, if any.
	 *
	 * @param scope the {@link Scope} to look in
	 * @return the current connection, or null if there is none
	 */
	public static final ConnectionWrapper getCurrentConnection(Scope scope) {
		// Returns null when no connection has been set in this scope.
		return scope.getCurrent(ConnectionWrapper.class);
	}

	//******************************
	// Constructor
	//******************************

	/**
	 * Constructor.
	 *
	 * @param tag the SDL tag to get parameters from
	 * @param scope the current Traction scope
	 * @param maxResultsPerFetch see {@link java.sql.Statement#setFetchSize(int)}
	 */
	protected AbstractSdlStatementFactory(final Tag tag, final Scope scope, final int maxResultsPerFetch) {
		super(maxResultsPerFetch);
		this.tag = tag;
		this.scope = scope;
	}

	//******************************
	// Additional Methods
	//******************************

	/**
	 * Debug logger for no connection being available
	 * @param message the message to print
	 */
	protected void debugNoConnection(String message) {
		Debug.logWarning("No connection: " + message);
	}

	//******************************
	// Impl Methods
	//******************************

	@Override
	protected final Connection getConnection() {
		return getCurrentConnection(scope);
	}

	@Override
	public final void connect() throws SQLException {
		if (getConnection() == null) {
			// Throwing here lets callers fail before building any statement.
			throw new SQLException("There was no connection available to use for this query or operation. Did you forget to next this tag in a db.connect tag?");
		}
	}

	@Override
	protected boolean usePreparedStatement() {
		// A missing or unparseable attribute means a plain statement is used.
		return NativeTypeConversion.stringToBoolean(tag.getAttributeValue(ATTR_USE_PREPARED, scope, null), false);
	}

	@Override
	public Iterator<JdbcUtil.PreparedStatementArgument> getArgumentIterator() throws SQLException {
		final Attribute[] attrs = tag.getAttributes();
		// A null or empty attribute array yields an empty iterator, not an error.
		if (ArrayUtils.isEmpty(attrs)) {
			return Collections.emptyIterator();
		}
		final List<JdbcUtil.PreparedStatementArgument> list = new ArrayList<>();
		for (Attribute attr : attrs) {
			final String attrName = attr.getName();
			// Every tag attribute is offered as a candidate; those for which no argument is
			// produced come back null and are skipped.
			final JdbcUtil.PreparedStatementArgument candidate = JdbcUtil.getArgumentFromTypeAndValue(attrName, attr.eval(scope));
			if (candidate != null) {
				list.add(candidate);
			}
		}
		// Arguments keep the order of the tag's attributes, which decides the order they are
		// substituted in.
		return list.iterator();
	}
}
