package core.traction.sdk.db;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.db.ForwardingJdbcParameters;
import com.bralatix.sdk.db.JdbcParameters;
import com.bralatix.sdk.db.JdbcType;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Select;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.util.bootstrap.BootstrapUtil;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.AbstractSingleFolderJournalInfo;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.settings.JdbcExtAdminButton;

/**
 * Class to manage the JDBC connection settings for the auxiliary tables database for this journal.
 *
 * When the main instance is loaded, any old Java DB settings are migrated to the jdbc_ext
 * namespace first.
 */
public final class JournalAuxiliaryJdbcParameters extends ForwardingJdbcParameters {

    /** Property namespace for JDBC properties specific to this journal. */
    public static final String JOURNAL_PROP_NS_JDBC_EXT = "jdbc_ext";

    /** Journal using these auxiliary tables settings. */
    private final JournalInfo<?> journal;

    /** Underlying connection parameters. */
    private final SimpleJdbcParameters params;

    /** Whether these properties are the default settings. */
    private final boolean isDefault;

    /**
     * Factory for the default instances a journal builds through createDefaultExtensionsInstance.
     * Every instance it returns has isDefault set, so saving it clears the local jdbc_ext
     * properties instead of writing them.
     */
    public interface Creator {

        /**
         * Create the default instance with no user and password params.
         *
         * @param type JDBC connection type for the default connection
         * @param urlFormatParams connection URL MessageFormat params
         *
         * @return default JDBC parametres.
         */
        default JournalAuxiliaryJdbcParameters create(JdbcType type, Object[] urlFormatParams) {
            // Null user and password are passed through unchanged.
            // SimpleJdbcParameters.createInstance does not check credentials for this path.
            return create(type, urlFormatParams, null, null);
        }

        /**
         * Create the default instance with user and password credentials.
         *
         * @param type JDBC connection type for the default connection
         * @param urlFormatParams connection URL MessageFormat params
         * @param user if applicable
         * @param password if applicable
         *
         * @return default JDBC parametres.
         */
        JournalAuxiliaryJdbcParameters create(
                JdbcType type, Object[] urlFormatParams, String user, String password);

        /** @return default parameters of the given type without a connection URL */
        public JournalAuxiliaryJdbcParameters createIncomplete(JdbcType type);
    }

    /**
     * Binds the journal so default instances can report it in toString and pick the rdb or tsidb
     * description.
     */
    private static final class DefaultJdbcExtensionsCreator implements Creator {

        private final JournalInfo<?> journal;

        private DefaultJdbcExtensionsCreator(JournalInfo<?> journal) {
            this.journal = journal;
        }

        @Override
        public final JournalAuxiliaryJdbcParameters create(
                JdbcType type, Object[] urlFormatParams, String user, String password) {
            return new JournalAuxiliaryJdbcParameters(journal,
                    SimpleJdbcParameters.createInstance(type, urlFormatParams, user, password),
                    true);
        }

        @Override
        public final JournalAuxiliaryJdbcParameters createIncomplete(JdbcType type) {
            return new JournalAuxiliaryJdbcParameters(journal,
                    SimpleJdbcParameters.createIncompleteInstance(type), true);
        }
    }

    /**
     * Fallback values merged under the jdbc_ext namespace when building a URL. Only "address",
     * "localpath" and "remotepath" resolve; any other name, including null, gives null.
     */
    private static final class DefaultJdbcFormProperties implements GetProperty {

        private final AbstractSingleFolderJournalInfo<?> journal;

        private DefaultJdbcFormProperties(AbstractSingleFolderJournalInfo<?> journal) {
            this.journal = journal;
        }

        @Override
        public final String getProperty(String name) {
            // defaultString turns a null name into "", so the switch never throws
            // NullPointerException and a null name falls to the default branch.
            switch (StringUtils.defaultString(name)) {
                case "address":
                    return "127.0.0.1";
                case "localpath":
                // Both path keys share the journal's auxiliary URL path, so local and remote Derby
                // default to the same location.
                case "remotepath":
                    return journal.getAuxiliaryJdbcUrlPath();
                default:
                    return null;
            }
        }

        @Override
        public final String[] getPropertyNames() {
            return new String[] {"address", "localpath", "remotepath"};
        }
    }

    /**
     * Load the auxiliary tables JDBC properties for this journal, first migrating any old Java DB
     * settings to the jdbc_ext namespace.
     */
    public static final JournalAuxiliaryJdbcParameters loadMainInstance(JournalInfo<?> journal) {
        return loadInstance(journal, true);
    }

    /**
     * Load the auxiliary tables JDBC properties for this journal from the jdbc_ext namespace,
     * falling back to the journal's default settings.
     */
    public static final JournalAuxiliaryJdbcParameters loadInstance(JournalInfo<?> journal) {
        return loadInstance(journal, false);
    }

    /**
     * Process the auxiliary tables settings form.
     *
     * @param journal journal editing the auxiliary tables settings
     * @param jdbcExtFormNs namespace of the form data
     * @param jdbcExtStoreNs namespace of the journal properties
     *
     * @return processed parameters
     */
    public static final JournalAuxiliaryJdbcParameters processForm(JournalInfo<?> journal,
            GetProperty jdbcExtFormNs, GetPutProperty jdbcExtStoreNs) {
        // A missing type is an error rather than a fallback, so a form posted without a selection
        // is never saved as some implicit type.
        final String typeName = jdbcExtFormNs.getProperty("type");
        if (typeName == null) {
            throw new ConfigurationException("No type property was specified.");
        }
        // "default" is not a JdbcType name. It clears the stored overrides so later loads fall
        // back to the journal default instead of stale values.
        if ("default".equals(typeName)) {
            jdbcExtStoreNs.clearLocalProperties();
            return journal.createDefaultExtensionsInstance(new DefaultJdbcExtensionsCreator(journal));
        } else {
            final JdbcType type = JdbcUtil.name2jdbcType(typeName);
            if (type == null) {
                throw new ConfigurationException(
                        i18n.core("jdbc_error_message_unrecognized_type", new String[] {typeName}));
            }
            // The type writes the form values into the store before the reload, so the returned
            // instance reflects what was just saved. loadInstance may still fall back to the
            // default if the saved values don't load.
            type.processForm(jdbcExtFormNs, jdbcExtStoreNs);
            return loadInstance(journal, jdbcExtStoreNs.toReadOnly());
        }
    }

    /**
     * Load auxiliary tables JDBC connection settings from the extensions namespace. Must
     * not return null.
     *
     * @param journal journal with JDBC settings
     * @param jdbcExtNs journal extensions JDBC namespace
     *
     * @return JDBC connection settings, loading defaults if necessary
     */
    public static final JournalAuxiliaryJdbcParameters loadInstance(
            JournalInfo<?> journal, GetProperty jdbcExtNs) {
        // A type-less namespace (null) and invalid settings (ConfigurationException) both end in
        // the journal default. This is what keeps the documented promise of a non-null result.
        try {
            final JournalAuxiliaryJdbcParameters params = loadInstanceImpl(journal, jdbcExtNs);
            if (params != null) return params;
        } catch (ConfigurationException ce) {
            Debug.logWarning(Debug.jdbc, ce, "Falling back to default extensions JDBC for " + journal);
        }
        return journal.createDefaultExtensionsInstance(new DefaultJdbcExtensionsCreator(journal));
    }

    /**
     * Load the JDBC properties for this journal.
     *
     * @param journal journal whose properties are loaded
     * @param forJournalBootstrap whether old Java DB settings should be migrated first
     */
    private static final JournalAuxiliaryJdbcParameters loadInstance(
            JournalInfo<?> journal, boolean forJournalBootstrap) {
        final JournalDataInterpreter journalData = journal.getJournalDataInterpreter();
        // Migration must run before the namespace is read. Otherwise the first load after an
        // upgrade would see no jdbc_ext type and fall back to the default.
        if (forJournalBootstrap) {
            // move old javadb settings into the jdbc_ext namespace before loading
            migrateJavaDbToJdbcExtIfNecessary(journalData);
        }
        return loadInstance(journal, journalData.getPropertiesNoDefaults().getNamespace(JOURNAL_PROP_NS_JDBC_EXT));
    }

    /**
     * Implementation of {@link #loadInstance(JournalInfo, GetProperty)}.
     *
     * @param journal journal with JDBC settings
     * @param jdbcExtNs journal extensions JDBC namespace
     *
     * @return null iff no type can be determined, else loaded properties
     */
    private static final JournalAuxiliaryJdbcParameters loadInstanceImpl(
            JournalInfo<?> journal, GetProperty jdbcExtNs) {
        // "type" wins over the legacy "driver" key when both are present.
        JdbcType type = JdbcUtil.name2jdbcType(jdbcExtNs.getProperty("type"));
        if (type == null) {
            // older method of specifying a type by JDBC driver class
            type = JdbcUtil.jdbcDriver2type(jdbcExtNs.getProperty("driver"));
        }
        if (type == null) {
            return null;
        }
        String url = jdbcExtNs.getProperty("url");
        // A missing URL, or Derby local with use_default set, rebuilds the URL from the stored
        // properties, with the journal defaults filling any gaps.
        if (url == null || useDefaultUrl(jdbcExtNs, type)) {
            url = type.getJdbcUrl(jdbcExtNs.withDefaults(getDefaultJdbcProperties(journal)));
        } else if (url.contains("{0}")) {
            // substitute the journal's default local path
            url = MessageFormat.format(url, getDefaultJdbcProperties(journal).getProperty("localpath"));
        }
        final SimpleJdbcParameters params;
        // Credentials are only read for types that support them, so any stored user or password is
        // ignored for other types.
        if (type.supportsCredentials()) {
            final String user = jdbcExtNs.getProperty("user");
            final String password = SimpleProperties.loadLicenseEncrypted(jdbcExtNs, "password");
            if (type.requiresCredentials()
                    && (StringUtils.isBlank(user) || password == null)) {
                // Caught by the public loadInstance, so bad credentials fall back to the default
                // connection instead of failing the load.
                throw new ConfigurationException(type + " JDBC connections require credentials.");
            } else {
                params = SimpleJdbcParameters.createInstance(type, url, user, password);
            }
        } else {
            params = SimpleJdbcParameters.createInstance(type, url);
        }
        return new JournalAuxiliaryJdbcParameters(journal, params, false);
    }

    /**
     * Migrate old javadb driver and connect URL properties to the jdbc_ext namespace, if they
     * are present.
     */
    private static final void migrateJavaDbToJdbcExtIfNecessary(JournalDataInterpreter journalData) {
        // Reads the raw properties without defaults, so migration is only triggered by values
        // actually stored for this journal.
        final GetProperty javaDbProps = journalData.getPropertiesNoDefaults().getNamespace("javadb");
        if (javaDbProps.isEmpty()) {
            return;
        }
        try {
            final String driver = SimpleProperties.loadString(javaDbProps, "driver");
            final String url = SimpleProperties.loadString(javaDbProps, "connect_url");
            // Both old keys must be present. A partial javadb entry is left untouched and no
            // jdbc_ext settings are written.
            if (driver == null || url == null) {
                return;
            }
            migrateJavaDbToJdbcExt(driver, url, journalData.getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext()));
        } catch (Exception e2) {
            Debug.logError(e2, "There was an unexpected problem migrating JDBC connection properties for this journal");
        }
    }

    /**
     * Migrate the driver and connection properties to the JDBC Extensions Settings
     * namespace.
     *
     * @param driver JDBC driver class
     * @param url JDBC URL
     * @param journalProps journal properties to save the new extensions settings
     */
    private static final void migrateJavaDbToJdbcExt(String driver, String url, PropStore journalProps)
            throws SettingsChangeException {
        Debug.logImportantInfo("Migrating javadb_driver '" + driver + "' and connect URL " + url + "...");

        // remove the old javadb settings and save them as jdbc_ext settings
        final PropStore javaDbProps = journalProps.getNamespace("javadb");
        // The removals and the new jdbc_ext values are committed together by the single
        // commitChanges below.
        javaDbProps.removeProperty("driver");
        javaDbProps.removeProperty("connect_url");
        // With null credentials this returns null if the driver is unrecognized, and saveInstance
        // would then throw. The enclosing catch absorbs that.
        SimpleJdbcParameters jdbc = SimpleJdbcParameters.createInstance(driver, url, null, null);
        jdbc.saveInstance(journalProps.getNamespace(JOURNAL_PROP_NS_JDBC_EXT));

        final int result = journalProps.commitChanges(new AdminRecord_());
        // Only a result of 1 is treated as failure here. Any other return value passes silently.
        if (result == 1) {
            throw new SettingsChangeException("Auxiliary tables JDBC settings migration failed.");
        }
    }

    private static final GetProperty getDefaultJdbcProperties(JournalInfo<?> journal) {
        if (journal instanceof AbstractSingleFolderJournalInfo) {
            return new DefaultJdbcFormProperties(((AbstractSingleFolderJournalInfo<?>) journal));
        } else {
            return SimpleProperties.emptyGetProperty();
        }
    }

    /**
     * Only Derby local honours localpath.use_default. Every other type keeps its stored URL.
     */
    private static final boolean useDefaultUrl(GetProperty jdbcExtNs, JdbcType type) {
        if (type == JdbcUtil.JDBC_TYPE_DERBY_LOCAL) {
            if (jdbcExtNs.getNamespace("localpath").getBooleanProperty("use_default")) {
                return true;
            }
        }
        return false;
    }

    private JournalAuxiliaryJdbcParameters(JournalInfo<?> journal, SimpleJdbcParameters params, boolean isDefault) {
        this.journal = journal;
        this.params = params;
        this.isDefault = isDefault;
    }

    @Override
    protected final JdbcParameters delegate() {
        return params;
    }

    /**
     * Equality and hashing use only params. Two instances with the same connection settings are
     * equal even when the journal or the default flag differ.
     */
    @Override
    public final boolean equals(Object other) {
        if (other instanceof JournalAuxiliaryJdbcParameters) {
            final JournalAuxiliaryJdbcParameters otherParams = (JournalAuxiliaryJdbcParameters) other;
            return Objects.equals(params, otherParams.params);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hash(params);
    }

    @Override
    public final String toString() {
        return "Auxiliary tables JDBC settings for " + journal + ": " + params;
    }

    @Override
    public final String getDescription() {
        if (isDefault) return getDescriptionDefault();
        else return params.getDescription();
    }

    @Override
    public final String getStatusDescription() {
        if (isDefault) return getStatusDescriptionDefault();
        else return params.getStatusDescription();
    }

    @Override
    public final void saveInstance(PutProperty namespace) {
        if (isDefault) namespace.clearLocalProperties();
        else params.saveInstance(namespace);
    }

    @Override
    public final void modifyScopeForEditor(Scope scope, GetProperty namespace) {
        scope.setVariable("typeOptions", getTypeOptions());
        // The type and params values are set before the default markers, so the default flag and
        // selected type are the last ones written.
        params.modifyScopeForEditor(scope, namespace);
        if (isDefault) {
            scope.putBooleanProperty("usedefault", true);
            scope.setVariable("selectedType", "default");
        } else {
            scope.putBooleanProperty("usedefault", false);
            scope.setVariable("selectedType", getType().getName());
        }
        JdbcExtAdminButton.setStatusDescriptions(scope);
        // Derby network defaults are filled even when the local type is selected, so switching
        // types in the editor shows prefilled values. 1527 is the standard Derby network server
        // port.
        final PutProperty derbyNetDefaults = scope.getNamespace("derby_network");
        if (journal instanceof AbstractSingleFolderJournalInfo) {
            final String urlPath = ((AbstractSingleFolderJournalInfo<?>) journal).getAuxiliaryJdbcUrlPath();
            scope.getNamespace("derby_local").putProperty(
                    "path_default", JavaFileUtil.platformSpecificPath(urlPath));
            derbyNetDefaults.putProperty("path_default", urlPath);
        }
        derbyNetDefaults.putProperty("address_default", "127.0.0.1");
        derbyNetDefaults.putIntProperty("port_default", 1527);
    }

    public final boolean isDefault() {
        return isDefault;
    }

    /**
     * The order of this list is the order of the editor's type menu. "default" is labelled with
     * Derby local's display name.
     */
    private final List<Select.Option> getTypeOptions() {
        return ImmutableList.of(
                new Select.Option("default",
                        i18n.core("Default") + " (" + JdbcUtil.JDBC_TYPE_DERBY_LOCAL.getDisplayName() + ")"),
                new Select.Option("derby_local", JdbcUtil.JDBC_TYPE_DERBY_LOCAL.getDisplayName()),
                new Select.Option("derby_network", JdbcUtil.JDBC_TYPE_DERBY_NETWORK.getDisplayName()));
    }

    private final String getDescriptionDefault() {
        if (journal.isRdb()) {
            return i18n.core("jdbc_ext_description_rdb_default");
        } else {
            // For non-rdb journals the resolved URL is shown in the message.
            return i18n.core("jdbc_ext_description_tsidb_default", new String[] {getUrl()});
        }
    }

    private final String getStatusDescriptionDefault() {
        if (journal.isRdb()) {
            return i18n.core("jdbc_ext_status_description_rdb_default");
        } else {
            return i18n.core("jdbc_ext_status_description_tsidb_default", new String[] {getUrl()});
        }
    }
}
