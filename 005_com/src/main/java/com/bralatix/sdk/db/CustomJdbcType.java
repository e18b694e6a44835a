/*
 * Backs a JDBC type with a configuration whose keys supply the driver, URL format, URL pattern,
 * table-list names, column type names and credential rules, with defaults for the optional ones.
 * Form input is checked to be a non-blank jdbc: URL before the URL and type name are stored.
 * Descriptions load the driver class to get its name, and matching applies the configured regex to
 * a whole URL.
 */
package com.bralatix.sdk.db;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.text.MessageFormat;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link JdbcType} that is defined in a {@link Configuration} file.
 */
public final class CustomJdbcType implements JdbcType {

	private final Configuration config;

	//***************************
	// Constructors
	//***************************

	public CustomJdbcType(final Configuration config) {
		this.config = config;
	}

	//***************************
	// Impl Methods
	//***************************

	@Override
	public final String getName() {
		return config.getName();
	}

	@Override
	public final String getDisplayName() {
		// Falls back to the configuration name when no display_name is set, then appends a
		// localized suffix.
		final String name = SimpleProperties.loadString(config, "display_name", getName());
		return name + " (" + i18n.core("extjdbcsetup_custom_jdbc_connection_type_option_custom") + ")";
	}

	@Override
	public final String getDriverClassSpec() {
		return SimpleProperties.loadString(config, "driver");
	}

	@Override
	public final Class<?> getDriverClass() {
		return SimpleProperties.loadClass(config, "driver");
	}

	@Override
	public final String getTablesListTableName() {
		// These lookups default to sys.systables/tablename, bigint and decimal when the keys are
		// absent.
		return SimpleProperties.loadString(config, "tables_list_table_name", "sys.systables");
	}

	@Override
	public final String getTablesListTableColumnName() {
		return SimpleProperties.loadString(config, "tables_list_table_column_name", "tablename");
	}

	@Override
	public final String getLongColumnTypeName() {
		return SimpleProperties.loadString(config, "long_column_type_name", "bigint");
	}

	@Override
	public final String getDecimalColumnTypeName() {
		return SimpleProperties.loadString(config, "decimal_column_type_name", "decimal");
	}

	@Override
	public final boolean supportsCredentials() {
		// A value of "required" or an empty one means credentials are supported; any other value,
		// such as "none", means they are not.
		switch (SimpleProperties.loadTrimmedOrEmpty(config, "credentials")) {
			case "required":
			case "":
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean requiresCredentials() {
		// Only "required" makes credentials mandatory, so a missing key supports credentials
		// without requiring them.
		return "required".equals(SimpleProperties.loadTrimmedOrEmpty(config, "credentials"));
	}

	@Override
	public final String getJdbcUrl(final GetProperty properties) {
		// A blank URL and one not starting with "jdbc:" in any letter case throw different
		// ConfigurationExceptions; "JDBC:derby:x" passes.
		final String url = SimpleProperties.loadString(properties, AbstractJdbcParameters.PROP_NAME_URL, "");
		if (StringUtils.isBlank(url)) {
			throw new ConfigurationException(i18n.core("jdbc_error_message_no_url"));
		} else if (!StringUtils.startsWithIgnoreCase(url, "jdbc:")) {
			throw new ConfigurationException(i18n.core("jdbc_error_message_url_not_jdbc"));
		}
		return url;
	}

	@Override
	public final String getJdbcUrl(final Object... arguments) {
		// Substitutes arguments into url_format using MessageFormat, so numbers get locale
		// grouping: a port of 1527 passed as an Integer can come out as "1,527". A missing format
		// yields "".
		return MessageFormat.format(SimpleProperties.loadString(config, "url_format", ""), arguments);
	}

	@Override
	public final String getDescription(final JdbcParameters params) {
		final String user = params.getUser();
		if (StringUtils.isNotBlank(user)) {
			// Getting the name requires loading the configured driver class.
			return i18n.core("jdbc_description_custom_with_user", new String[] { getDriverClass().getName(), params.getUrl(), user });
		} else {
			return i18n.core("jdbc_description_custom_no_user", new String[] { getDriverClass().getName(), params.getUrl() });
		}
	}

	@Override
	public final String getStatusDescription(final JdbcParameters params) {
		final String user = params.getUser();
		if (StringUtils.isNotBlank(user)) {
			return i18n.core("jdbc_status_description_custom_with_user", new String[] { getDriverClass().getName(), params.getUrl(), user });
		} else {
			return i18n.core("jdbc_status_description_custom_no_user", new String[] { getDriverClass().getName(), params.getUrl() });
		}
	}

	@Override
	public final void processForm(final GetProperty formNs, final GetPutProperty storeNs) {
		// Validation runs first, so an invalid URL throws before anything is written to the store.
		final String url = getJdbcUrl(formNs);
		SimpleProperties.saveString(storeNs, AbstractJdbcParameters.PROP_NAME_URL, url);
		SimpleProperties.saveString(storeNs, "type", getName());
	}

	@Override
	public final boolean matches(final String jdbcUrl) {
		try {
			// The pattern is compiled on each call and must match the whole URL; an invalid
			// pattern gives false, and the empty default matches only an empty URL.
			return Pattern.compile(SimpleProperties.loadString(config, "url_pattern", "")).matcher(jdbcUrl).matches();
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	@Override
	public final void checkAvailableX(final JdbcParameters params) {
		throw new NotQuiteImplementedException();
	}
}
