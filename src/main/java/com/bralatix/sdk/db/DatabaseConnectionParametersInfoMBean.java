package com.bralatix.sdk.db;

/**
 * MBean interface for displaying information about a JDBC connection via JMX.
 */
public interface DatabaseConnectionParametersInfoMBean {

	public String getDriver();

	public String getConnectionType();

	/**
	 * The implementation returns the JDBC URL.
	 */
	public String getInfo();
}
