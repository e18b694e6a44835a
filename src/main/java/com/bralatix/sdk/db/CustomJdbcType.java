/*
 * Describes a JDBC database type driven entirely by a Configuration element. Driver class, URL
 * template, URL-matching regex, catalog table and column names, column type names and credential
 * policy are read from configuration properties on each call, with fixed fallbacks where a
 * property is absent. processForm validates a submitted URL before storing it with the
 * configuration name. The description methods choose a with-user or no-user message depending on
 * whether the parameters carry a non-blank user.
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
import org.apache.commons.lang3.Strings;

/**
 * Custom JDBC type.
 */
public final class CustomJdbcType
   implements JdbcType {

    /**
     * MessageFormat template that getJdbcUrl(Object...) fills in with its arguments.
     */
    static final private String PROP_NAME_URL_FORMAT = "url_format";

    /**
     * Catalog table queried for table names; it defaults to "sys.systables", and its column
     * defaults to "tablename".
     */
    static final private String PROP_NAME_TABLES_LIST_TABLE_NAME = "tables_list_table_name";
    
    static final private String PROP_NAME_TABLES_LIST_TABLE_COLUMN_NAME = "tables_list_table_column_name";

    /**
     * Column type names for long and decimal values; they default to "bigint" and "decimal".
     */
    static final private String PROP_NAME_LONG_COLUMN_TYPE_NAME = "long_column_type_name";

    static final private String PROP_NAME_DECIMAL_COLUMN_TYPE_NAME = "decimal_column_type_name";

    /**
     * Driver class name, read as a string for getDriverClassSpec and loaded as a Class for
     * getDriverClass and both description methods.
     */
    static final private String PROP_NAME_DRIVER = "driver";

    /**
     * Credential policy. "required" makes credentials supported and required; an absent or blank
     * value makes them supported but optional; any other value disables them.
     */
    static final private String PROP_NAME_CREDENTIALS = "credentials";
    static final private String PROP_VALUE_CREDENTIALS_REQUIRED = "required";

    /**
     * Regular expression that the whole JDBC URL must match for matches to return true.
     */
    static final private String PROP_NAME_URL_PATTERN = "url_pattern";
    
    /**
     * The only state. Every getter reads its value from this configuration on each call rather
     * than caching it.
     */
    private final Configuration config;

    /**
     * Create instance.
     */
    public CustomJdbcType(Configuration config) {
    
        this.config = config;
        
    }

    @Override
    public final String getName() {
        
        return config.getName();
        
    }

    @Override
    public final String getDisplayName() {
    
        // Example: display_name "Warehouse" gives "Warehouse (" plus the localized custom label
        // plus ")"; without display_name the configuration name is used.
        return SimpleProperties.loadString(config, "display_name", getName()) + " (" + i18n.core("extjdbcsetup_custom_jdbc_connection_type_option_custom") + ")";
        
    }

    @Override
    public final String getDriverClassSpec() {
    
        return SimpleProperties.loadString(config, PROP_NAME_DRIVER);
        
    }

    @Override
    public final Class<?> getDriverClass() {
    
        return SimpleProperties.loadClass(config, PROP_NAME_DRIVER);
        
    }

    @Override
    public final String getTablesListTableName() {
    
        return SimpleProperties.loadString(config, PROP_NAME_TABLES_LIST_TABLE_NAME, "sys.systables");
        
    }

    @Override
    public final String getTablesListTableColumnName() {
    
        return SimpleProperties.loadString(config, PROP_NAME_TABLES_LIST_TABLE_COLUMN_NAME, "tablename");
        
    }

    @Override
    public final String getLongColumnTypeName() {
        
        return SimpleProperties.loadString(config, PROP_NAME_LONG_COLUMN_TYPE_NAME, "bigint");
        
    }

    @Override
    public final String getDecimalColumnTypeName() {
        
        return SimpleProperties.loadString(config, PROP_NAME_DECIMAL_COLUMN_TYPE_NAME, "decimal");
        
    }
    
    /**
     * Does it support a credentials parameter?
     * Decided via the "credentials" configuration property.
     * If absent, it defaults to true.
     */
    @Override
    public final boolean supportsCredentials() {
    
        // A missing property comes back as "", so the "" case covers the default. Example: "
        // required " trims to "required" and gives true, while "none" gives false.
        return switch (SimpleProperties.loadTrimmedOrEmpty(config, PROP_NAME_CREDENTIALS)) {
            case PROP_VALUE_CREDENTIALS_REQUIRED -> true;
            case "" -> true;
            default -> false;
        };
        
    }

    /**
     * Is it required to supply a non-null and non-blank value for the user
     * parameter of JdbcParameters instances.
     * Decided by a value of "required" for the "credentials" configuration property.
     * It defaults to false (i.e. absent blank is allowed).
     */
    @Override
    public boolean requiresCredentials() {
    
        // Only "required" after trimming gives true. A blank value gives false here even though
        // supportsCredentials returns true for it.
        if (PROP_VALUE_CREDENTIALS_REQUIRED.equals(SimpleProperties.loadTrimmedOrEmpty(config, PROP_NAME_CREDENTIALS)))
            return true;
        else
            return false;

    }
    
    /**
     * The underlying Properties object should contain a property for the URL,
     * otherwise an exception occurs.
     * It is trivially recognized as the URL, if it starts with "jdbc:", albeit in any case.
     */
    @Override
    public final String getJdbcUrl(GetProperty properties) {
    
        // Reads "url" from the given properties, such as form values, not from the configuration;
        // an absent value counts as "".
        final String url = SimpleProperties.loadString(properties, "url", "");
        
        if (StringUtils.isBlank(url)) {
        
            throw new ConfigurationException(i18n.core("jdbc_error_message_no_url"));
            
        } else if(Strings.CI.startsWith(url, "jdbc:")) {
        
            /*
             * This isn't a complete check - for example,
             * on may generate a perfectly fine-looking URL with "jdbc:oracle:thin2:..."
             */
        
            return url;

        } else {
        
            // Example: "JDBC:derby:x" passes because the prefix check ignores case, whereas
            // "derby:x" ends up here.
            throw new ConfigurationException(i18n.core("jdbc_error_message_url_not_jdbc"));
            
        }
        
    }

    /**
     * The underlying representation is a MessageFormat template,
     * possibly empty.
     *
     * @see java.text.MessageFormat
     */
    @Override
    public final String getJdbcUrl(Object... arguments) {
    
        return MessageFormat.format(SimpleProperties.loadString(config, PROP_NAME_URL_FORMAT, ""), arguments);
        
    }

    @Override
    public final String getDescription(JdbcParameters params) {
    
        final String user = params.getUser();
        
        // A null, empty or whitespace-only user selects the no-user message with two arguments
        // (driver name, URL); otherwise the user is passed as a third argument.
        if (!StringUtils.isBlank(user)) {
            return i18n.core("jdbc_description_custom_with_user", new String[]{getDriverClass().getName(), params.getUrl(), user});
        } else {
            return i18n.core("jdbc_description_custom_no_user", new String[]{getDriverClass().getName(), params.getUrl()});
        }
    }

    @Override
    public final String getStatusDescription(JdbcParameters params) {
    
        final String user = params.getUser();
        
        if (!StringUtils.isBlank(user)) {
            return i18n.core("jdbc_status_description_custom_with_user", new String[]{getDriverClass().getName(), params.getUrl(), user});
        } else {
            return i18n.core("jdbc_status_description_custom_no_user", new String[]{getDriverClass().getName(), params.getUrl()});
        }
    }

    @Override
    public final void processForm(GetProperty formNs, GetPutProperty storeNs) {
        
        // Validation comes first: getJdbcUrl throws ConfigurationException for a blank or non-jdbc
        // URL, so nothing is written to storeNs in that case.
        final String url = getJdbcUrl(formNs);

        SimpleProperties.saveString(storeNs, "url", url);
        // The configuration name is stored under "type" next to the URL.
        SimpleProperties.saveString(storeNs, "type", getName());
        
    }

    /**
     * @return a really basic implementation, based on the url_pattern configuration.
     */
    @Override
    public final boolean matches(String jdbcUrl) {

        try {

            // The pattern is compiled on every call, and matches() needs the whole string to
            // match. Example: "jdbc:derby:.*" accepts "jdbc:derby:db" but not the same URL with
            // leading text. A missing pattern is "", which matches only an empty URL.
            return Pattern.compile(SimpleProperties.loadString(config, PROP_NAME_URL_PATTERN, "")).matcher(jdbcUrl).matches();

        } catch (PatternSyntaxException e) {

            // A malformed regular expression counts as no match instead of propagating the
            // exception.
            return false;

        }
    }

    @Override
    public final void checkAvailableX(JdbcParameters params) {
    
        // Always throws; this type performs no availability check.
        throw new NotQuiteImplementedException();
        
    }

}
