/*
 * Exposes the driver class, connection type name and URL of JDBC parameters as MBean attributes.
 * Every getter asks the supplier again, so each read reflects whatever parameters the supplier
 * currently returns.
 */
package com.bralatix.sdk.db;

import java.util.function.Supplier;

public final class DatabaseConnectionParametersInfo implements DatabaseConnectionParametersInfoMBean {

	private final Supplier<? extends JdbcParameters> params;

	public DatabaseConnectionParametersInfo(final Supplier<? extends JdbcParameters> params) {
		this.params = params;
	}

	@Override
	public final String getDriver() {
		return params.get().getType().getDriverClassSpec();
	}

	@Override
	public final String getConnectionType() {
		return params.get().getType().getName();
	}

	@Override
	public final String getInfo() {
		return params.get().getUrl();
	}
}
