/*
 * Holds the type, URL, user and password of one JDBC connection source in final fields, and bases
 * equality, hashing and the connection-pool key on all four. The pool key is computed lazily from
 * the type and the hash code on first request and then kept. The key feeds toString, which appends
 * the driver spec and user@url. saveInstance writes the user and an encrypted password and lets
 * the type write the URL. modifyScopeForEditor fills an editor scope, masking any password.
 */
package com.bralatix.sdk.db;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Select;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.lang3.StringUtils;

/**
 * Base implementation of {@link JdbcParameters} for other definitions. Different {@link JdbcType} can subclass this in
 * order to provide additional importing, loading, and variable export functionality.
 */
public abstract class AbstractJdbcParameters implements JdbcParameters {

	public static final String PROP_NAME_URL = "url";

	public static final String PROP_NAME_USER = "user";
	public static final String PROP_NAME_USERNAME = "username";

	public static final String PROP_NAME_PASSWORD = "password";

	protected final JdbcType type;
	protected final String url;
	protected final String user;
	protected final String password;

	private String key = null;

	//*********************
	// Constructor
	//*********************

	protected AbstractJdbcParameters(final JdbcType type, final String url, final String user, final String password) {
		this.type = type;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	//*********************
	// Basic Methods
	//*********************

	@Override
	public final boolean equals(final Object other) {
		// Any two instances with equal fields are equal, even across different subclasses, since
		// only the four fields are compared.
		if (other instanceof AbstractJdbcParameters otherVal) {
			return Objects.equals(type, otherVal.type)
					&& Objects.equals(url, otherVal.url)
					&& Objects.equals(user, otherVal.user)
					&& Objects.equals(password, otherVal.password);
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		// Uses the same four fields as equals, so equal parameters also produce the same pool key.
		return Objects.hash(type, url, user, password);
	}

	@Override
	public final String toString() {
		// Calling getPoolKey here sets the key on first use. With user "sa" and URL
		// "jdbc:derby:db" the result reads key:{driverSpec->sa@jdbc:derby:db}.
		final StringBuilder ret = new StringBuilder(getPoolKey());
		ret.append(":{");
		ret.append(type.getDriverClassSpec());
		if (url != null) {
			ret.append("->");
			// The user is only shown when a URL is present; with a null URL the braces hold only
			// the driver spec.
			if (user != null) {
				ret.append(user).append('@');
			}
			ret.append(url);
		}
		ret.append('}');
		return ret.toString();
	}

	//*****************************
	// Getters
	//*****************************

	@Override
	public final String getUrl() {
		return url;
	}

	@Override
	public final String getUser() {
		return user;
	}

	@Override
	public final ConnectionFactory createConnectionFactory() {
		return new DriverManagerConnectionFactory(url, user, password);
	}

	//*****************************
	// Impl Methods
	//*****************************

	@Override
	public final JdbcType getType() {
		return type;
	}

	/**
	 * Get the key for the pool which should maintain connections for these {@link JdbcParameters}.
	 * @return the key
	 */
	@Override
	public final String getPoolKey() {
		// The key is fixed once set; the fields are final, so the hash it was built from cannot
		// change afterwards.
		setPoolKey();
		return key;
	}

	@Override
	public ConnectionWrapper getWrappedConnection() throws SQLException {
		return ConnectionWrapper.createInstance(getConnection(), this);
	}

	@Override
	public void saveInstance(final PutProperty namespace) {
		// The password is stored through the license-encrypted helper rather than as a plain
		// string, and the URL is persisted by the type in its own format.
		SimpleProperties.saveString(namespace, PROP_NAME_USER, user, "");
		SimpleProperties.saveLicenseEncrypted(namespace, PROP_NAME_PASSWORD, password);
		type.saveProperties(url, namespace);
	}

	@Override
	public void modifyScopeForEditor(final Scope scope, final GetProperty namespace) {
		// Main fields
		type.modifyScopeForEditor(url, scope, namespace);
		scope.setVariable(PROP_NAME_USER, StringUtils.defaultString(user));
		// The real password never reaches the scope: a fixed placeholder marks that one exists,
		// and an empty string marks that it is null.
		scope.setVariable(PROP_NAME_PASSWORD, (password == null) ? "" : "xxXXxxXXxx");
		scope.setVariable(PROP_NAME_PASSWORD + "_confirm", (password == null) ? "" : "xxXXxxXXxx");
		// Setup the type select box.  This can be overridden by calling code
		if (!scope.hasVariable("typeOptions")) {
			// Only filled in when the caller has not already set typeOptions, so a preset list
			// wins.
			scope.setVariable("typeOptions", getTypeOptions());
		}
	}

	/**
	 * Subclasses can override this to offer a different list; the default offers three fixed
	 * options with localized labels.
	 */
	protected List<Select.Option> getTypeOptions() {
		return ImmutableList.of(
				new Select.Option("derby_local", i18n.core("extjdbcsetup_custom_jdbc_connection_type_option_derby_local")),
				new Select.Option("derby_network", i18n.core("extjdbcsetup_custom_jdbc_connection_type_option_derby_net")),
				new Select.Option("derby_oracle", i18n.core("extjdbcsetup_custom_jdbc_connection_type_option_oracle")));
	}

	//*****************************
	// Private Methods
	//*****************************

	private final synchronized void setPoolKey() {
		if (key == null) {
			// Built from the type's string form and the hash in hex; a hash of -1 gives the suffix
			// "ffffffff", because toHexString prints negative values in two's complement.
			key = getType() + "-" + Integer.toHexString(hashCode());
		}
	}
}
