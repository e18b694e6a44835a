package com.bralatix.sdk.db;

import org.apache.commons.dbcp.ConnectionFactory;

/**
 * Connection settings used to build JDBC connections and to key pooled connections; get and put
 * keys are separate methods and need not be equal.
 */
public interface DatabaseConnectionParameters {

	/**
	 * Gets the driver class specification.
	 */
	String getDriver();

	/**
	 * Gets the JDBC URL for the database connection.
	 */
	String getUrl();

	/**
	 * Creates a {@code ConnectionFactory} for the provided values.
	 */
	ConnectionFactory createConnectionFactory();

	/**
	 * Gets the {@code DatabaseConnectionType}.
	 */
	DatabaseConnectionType getType();

	/**
	 * Creates a key for this set of db params for doing a get on the
	 * pool.
	 */
	String getPoolKeyForGet();

	/**
	 * Creates a pool key for this set of db params for
	 * doing a put on the pool.
	 */
	String getPoolKeyForPut();

}
