/*
 * Builds the JDBC connection settings for a journal's auxiliary tables by wrapping a
 * SimpleJdbcParameters and forwarding JDBC calls to it, while recording whether the journal's
 * default connection is in use. Stored settings come from the journal's "jdbc_ext" property
 * namespace: a type name or driver picks the JdbcType, a URL is derived or taken as given, and
 * credentials are checked. When no type can be found, or a ConfigurationException occurs, loading
 * falls back to the journal's own default instance, built through a creator that marks the result
 * as default. processForm stores and reloads edited settings, and modifyScopeForEditor fills the
 * editor's scope.
 */
package core.traction.sdk.db;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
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
import com.bralatix.sdk.util.html.SelectOption;
import com.bralatix.sdk.util.html.SimplestSelectOption;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.util.bootstrap.BootstrapUtil;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.AbstractSingleFolderJournalInfo;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.settings.JdbcExtAdminButton;

public final class JournalAuxiliaryJdbcParameters extends ForwardingJdbcParameters {

	/**
	 * Factory the journal uses to build its default instance; the two-argument create passes a
	 * null user and password.
	 */
	public static interface Creator
	{
		public default JournalAuxiliaryJdbcParameters create(JdbcType jdbcType, Object[] propertyList) { return create(jdbcType, propertyList, null, null); }
		public JournalAuxiliaryJdbcParameters create(JdbcType jdbcType, Object[] propertyList, String user, String password);
		public JournalAuxiliaryJdbcParameters createIncomplete(JdbcType jdbcType);
	}

	/**
	 * Every instance this creator builds has isDefault set to true, so description, status and
	 * saveInstance take their default branches.
	 */
	private static final class DefaultJdbcExtensionsCreator implements Creator
	{
		private final JournalInfo<?> journal;

		private DefaultJdbcExtensionsCreator(JournalInfo<?> journal)
		{
			this.journal = journal;
		}

		@Override
		public final JournalAuxiliaryJdbcParameters create(JdbcType jdbcType, Object[] propertyList, String user, String password)
		{
			return new JournalAuxiliaryJdbcParameters(journal, SimpleJdbcParameters.createInstance(jdbcType, propertyList, user, password), true);
		}

		@Override
		public final JournalAuxiliaryJdbcParameters createIncomplete(JdbcType jdbcType)
		{
			return new JournalAuxiliaryJdbcParameters(journal, SimpleJdbcParameters.createIncompleteInstance(jdbcType), true);
		}
	}

	/**
	 * Default form values used when deriving a URL: the address is the loopback address, and both
	 * path names return the journal's auxiliary JDBC URL path.
	 */
	private static final class DefaultJdbcFormProperties implements GetProperty
	{
		private final AbstractSingleFolderJournalInfo<?> journal;

		private DefaultJdbcFormProperties(AbstractSingleFolderJournalInfo<?> journal)
		{ this.journal = journal; }

		@Override
		public final String getProperty(String name)
		{
			// defaultString turns a null name into an empty string, because a switch on a null
			// String throws NullPointerException; the empty name then reaches default and returns
			// null.
			switch(StringUtils.defaultString(name))
			{
				case "address":
					return "127.0.0.1";
				case "localpath":
					return journal.getAuxiliaryJdbcUrlPath();
				case "remotepath":
					return journal.getAuxiliaryJdbcUrlPath();
				default:
					return null;
			}
		}

		@Override
		public final Set<String> getPropertyNames()
		{ return ImmutableSet.of("address", "localpath", "remotepath"); }
	}

//General helpful constants
	public static final String JOURNAL_PROP_NS_JDBC_EXT  = "jdbc_ext";

//Instance factory methods
	/**
	 * Same as {@link #loadInstance(JournalInfo)} except that it might also migrate the old
	 * <tt>javadb_driver</tt> and <tt>javadb_connect_url</tt> settings to the new location at
	 * <tt>jdbc_ext/...</tt>.
	 */
	public static final JournalAuxiliaryJdbcParameters loadMainInstance(JournalInfo<?> journal)
	{ return loadInstance(journal, true); }

	/**
	 * Loads without first migrating any legacy javadb settings.
	 */
	public static final JournalAuxiliaryJdbcParameters loadInstance(JournalInfo<?> journal)
	{ return loadInstance(journal, false); }

/**
 * A missing type throws, and "default" clears the stored local properties and returns the
 * journal's default instance. Any other name must map to a known JdbcType, which writes the form
 * into the store, and the result is then reloaded from a read-only view of that store.
 */
public static final JournalAuxiliaryJdbcParameters processForm(JournalInfo<?> journal, GetProperty jdbcExtFormNs, GetPutProperty jdbcExtStoreNs)
{
	var typeName = jdbcExtFormNs.getProperty("type");
	if (typeName == null)
		throw new ConfigurationException("No type property was specified.");
	else if ("default".equals(typeName))
	{
		jdbcExtStoreNs.clearLocalProperties();
		return journal.createDefaultExtensionsInstance(new DefaultJdbcExtensionsCreator(journal));
	}
	else
	{
		var jdbcType = JdbcUtil.name2jdbcType(typeName);
		if (jdbcType == null)
			throw new ConfigurationException(i18n.core("jdbc_error_message_unrecognized_type", new String[]{typeName}));
		else
		{
			jdbcType.processForm(jdbcExtFormNs, jdbcExtStoreNs);
			return loadInstance(journal, jdbcExtStoreNs.toReadOnly());
		}
	}
}
	/**
	 * loadInstanceImpl returns null when neither type nor driver is recognised; that case and a
	 * ConfigurationException both end in the default instance. Only the exception is logged, and
	 * other exceptions propagate.
	 */
	public static final JournalAuxiliaryJdbcParameters loadInstance(JournalInfo<?> journal, GetProperty jdbcExtNs)
	{
		try
		{
			var result = loadInstanceImpl(journal, jdbcExtNs);
			if (result != null) return result;
		}
		catch (ConfigurationException e)
		{ Debug.logWarning(Debug.jdbc, e, "Falling back to default extensions JDBC for " + journal); }

		return journal.createDefaultExtensionsInstance(new DefaultJdbcExtensionsCreator(journal));
	}

	/**
	 * Migration runs before the jdbc_ext namespace is read.
	 */
	private static final JournalAuxiliaryJdbcParameters loadInstance(JournalInfo<?> journal, boolean forJournalBootstrap)
	{
		var journalData = journal.getJournalDataInterpreter();
		if (forJournalBootstrap)
			migrateJavaDbToJdbcExtIfNecessary(journalData);

		return loadInstance(journal, journalData.getPropertiesNoDefaults().getNamespace(JOURNAL_PROP_NS_JDBC_EXT));
	}

	private static final JournalAuxiliaryJdbcParameters loadInstanceImpl(JournalInfo<?> journal, GetProperty jdbcExtNs)
	{
		// The type name is checked first, and the driver class name is used only when the type
		// name resolves to no JdbcType.
		var jdbcType = JdbcUtil.name2jdbcType(jdbcExtNs.getProperty("type"));
		if (jdbcType == null)
			jdbcType = JdbcUtil.jdbcDriver2type(jdbcExtNs.getProperty("driver"));
		if (jdbcType == null)
			return null;

		String jdbcUrl;
		// The URL comes from one of three paths. A derby_local type with use_default set derives
		// the URL from the type plus the journal defaults. Otherwise a stored url is used as
		// written, with {0} replaced by the default localpath, and with no stored url the URL is
		// derived. For example, "jdbc:derby:{0}/aux" with path "/data/j1" gives
		// "jdbc:derby:/data/j1/aux".
		if (useDefaultUrl(jdbcExtNs, jdbcType))
		{
			jdbcUrl = jdbcType.getJdbcUrl(jdbcExtNs.withDefaults(getDefaultJdbcProperties(journal)));
		}
		else if ((jdbcUrl = jdbcExtNs.getProperty("url")) != null)
		{
			// MessageFormat also treats single quotes as special, and a null localpath, as for a
			// journal that is not single-folder, is formatted as "null".
			if (jdbcUrl.contains("{0}"))
				jdbcUrl = MessageFormat.format(jdbcUrl, getDefaultJdbcProperties(journal).getProperty("localpath"));
		}
		else
			jdbcUrl = jdbcType.getJdbcUrl(jdbcExtNs.withDefaults(getDefaultJdbcProperties(journal)));

		final SimpleJdbcParameters simpleParams;
		// Credentials are read only when the type supports them. When they are required, a blank
		// user or a missing password throws, and loadInstance turns that into the default
		// fallback.
		if (jdbcType.supportsCredentials())
		{
			var user = jdbcExtNs.getProperty("user");
			var pw = SimpleProperties.loadLicenseEncrypted(jdbcExtNs, "password");
			if (jdbcType.requiresCredentials() && (StringUtils.isBlank(user) || pw == null))
				throw new ConfigurationException(jdbcType + " JDBC connections require credentials.");
			simpleParams = SimpleJdbcParameters.createInstance(jdbcType, jdbcUrl, user, pw);
		}
		else
			simpleParams = SimpleJdbcParameters.createInstance(jdbcType, jdbcUrl);

		return new JournalAuxiliaryJdbcParameters(journal, simpleParams, false);
	}

	/**
	 * Does nothing unless the legacy javadb namespace has values, and any failure is logged rather
	 * than thrown, so loading continues.
	 */
	private static final void migrateJavaDbToJdbcExtIfNecessary(JournalDataInterpreter journalData)
	{
		final GetProperty javaDbProps = journalData.getPropertiesNoDefaults().getNamespace("javadb");
		if (javaDbProps.isEmpty())
			return;

		try
		{
			final String driver = SimpleProperties.loadString(javaDbProps, "driver");
			final String url = SimpleProperties.loadString(javaDbProps, "connect_url");
			if (driver == null || url == null) // Shouldn't happen, but might as well be safe
				return;

			// Writes through the superuser context's read-write property store.
			migrateJavaDbToJdbcExt(driver, url, journalData.getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext()));
		}
		catch (Exception e)
		{ Debug.logError(e, "There was an unexpected problem migrating JDBC connection properties for this journal"); }
	}

	/**
	 * Removes both legacy keys, writes the equivalent settings into jdbc_ext, and commits once; a
	 * commit result of 1 is raised as SettingsChangeException, which the caller logs.
	 */
	private static final void migrateJavaDbToJdbcExt(String driver, String connectUrl, PropStore journalProps) throws SettingsChangeException
	{
		Debug.logImportantInfo("Migrating " + "javadb_driver" + " '" + driver + "' and connect URL " + connectUrl + "...");

		final PropStore javaDbProps = journalProps.getNamespace("javadb");
		//Remove javadb_driver
		javaDbProps.removeProperty("driver");
		//Remove javadb_connect_url
		javaDbProps.removeProperty("connect_url");

		//Migrate it to the new location
		final var jdbc = SimpleJdbcParameters.createInstance(driver, connectUrl, null, null);
		jdbc.saveInstance(journalProps.getNamespace(JOURNAL_PROP_NS_JDBC_EXT));

		var result = journalProps.commitChanges(new AdminRecord_());
		if (result == 1)
			throw new SettingsChangeException("Auxiliary tables JDBC settings migration failed.");
	}

	/**
	 * Only single-folder journals supply defaults; any other journal gets an empty property set,
	 * so derived URLs have no address or path values.
	 */
	private static final GetProperty getDefaultJdbcProperties(JournalInfo<?> journal)
	{
		if (journal instanceof AbstractSingleFolderJournalInfo<?> singleFolderJournal)
			return new DefaultJdbcFormProperties(singleFolderJournal);
		else
			return SimpleProperties.emptyGetProperty();
	}

	/**
	 * Reads the boolean use_default inside the "localpath" sub-namespace.
	 */
	private static final boolean useDefaultUrl(GetProperty jdbcExtNs, JdbcType jdbcType)
	{
		//Only derby_local can fall back to the default URL
		if ((jdbcType == JdbcUtil.JDBC_TYPE_DERBY_LOCAL) &&
			jdbcExtNs.getNamespace("localpath").getBooleanProperty("use_default"))
			return true;
		else
			return false;
	}

//Fields
	private final JournalInfo<?> journal;
	/**
	 * Target of every forwarded JDBC call, and it is also passed to the editor scope when
	 * isDefault is true.
	 */
	private final SimpleJdbcParameters params;
	/**
	 * True only for instances built by DefaultJdbcExtensionsCreator.
	 */
	private final boolean isDefault;

//Constructor
	private JournalAuxiliaryJdbcParameters(JournalInfo<?> journal, SimpleJdbcParameters params, boolean isDefault)
	{
		this.journal  = journal;
		this.params   = params;
		this.isDefault = isDefault;
	}

//Forwarding methods
	@Override
	protected final JdbcParameters delegate()
	{ return params; }

//Object methods
	@Override
	public final boolean equals(Object other)
	{
		// Only the wrapped params are compared, and journal and isDefault are ignored, so a
		// default instance equals an explicit one with the same params; hashCode uses the same
		// single field to stay consistent.
		if (other instanceof JournalAuxiliaryJdbcParameters otherParams &&
		    Objects.equals(this.params, otherParams.params))
			return true;
		else
			return false;
	}

	@Override
	public final int hashCode()
	{ return Objects.hash(params); }

	@Override
	public final String toString()
	{ return "Auxiliary tables JDBC settings for " + journal + ": " + params; }

//Properties methods
	@Override
	public final String getDescription()
	{
		// A default instance describes itself through journal-specific text instead of the wrapped
		// params.
		if (isDefault)
			return getDescriptionDefault();
		else
			return params.getDescription();
	}

	@Override
	public final String getStatusDescription()
	{
		if (isDefault)
			return getStatusDescriptionDefault();
		else
			return params.getStatusDescription();
	}

	@Override
	public final void saveInstance(PutProperty namespace)
	{
		// A default instance clears the namespace, so a later load finds no type or driver and
		// falls back to the default again.
		if (isDefault)
			namespace.clearLocalProperties();
		else
			params.saveInstance(namespace);
	}

	@Override
	public final void modifyScopeForEditor(Scope scope, GetProperty namespace)
	{
		// The type options are set first, then the wrapped params fill their own fields before the
		// selection flags are written.
		scope.setVariable("typeOptions", getTypeOptions());
		params.modifyScopeForEditor(scope, namespace);
		if (isDefault)
		{
			scope.putBooleanProperty("usedefault", true);
			// "default" matches the first value in getTypeOptions, so the selector shows the
			// Default choice.
			scope.setVariable("selectedType", "default");
		}
		else
		{
			scope.putBooleanProperty("usedefault", false);
			scope.setVariable("selectedType", getType().getName());
		}

		JdbcExtAdminButton.setStatusDescriptions(scope);

		// Default path, address and port for the Derby editors: the local path is converted to the
		// platform's form, the network path is kept as-is, and the address and port 1527 are set
		// for every journal.
		var derbyNetDefaults = scope.getNamespace("derby_network");
		if (journal instanceof AbstractSingleFolderJournalInfo<?> fileJournal)
		{
			String urlPath = fileJournal.getAuxiliaryJdbcUrlPath();
			scope.getNamespace("derby_local").putProperty("path_default", JavaFileUtil.platformSpecificPath(urlPath));
			derbyNetDefaults.putProperty("path_default", urlPath);
		}
		derbyNetDefaults.putProperty("address_default", "127.0.0.1");
		derbyNetDefaults.putIntProperty("port_default", 1527);
	}

//Public methods
	public final boolean isDefault() { return isDefault; }

//Private methods
	private final List<SelectOption> getTypeOptions()
	{
		// Lists three choices: "default" is the value processForm handles specially, and the other
		// two are type names passed to name2jdbcType.
		return ImmutableList.of(
			new SimplestSelectOption("default",      i18n.core("Default") + " (" + JdbcUtil.JDBC_TYPE_DERBY_LOCAL.getDisplayName() + ")"),
			new SimplestSelectOption("derby_local",   JdbcUtil.JDBC_TYPE_DERBY_LOCAL.getDisplayName()),
			new SimplestSelectOption("derby_network", JdbcUtil.JDBC_TYPE_DERBY_NETWORK.getDisplayName())
		);
	}

	private final String getDescriptionDefault()
	{
		// RDB journals get fixed text, while others get text that includes getUrl(), which comes
		// from the forwarded params.
		if (this.journal.isRdb())
			return i18n.core("jdbc_ext_description_rdb_default");
		else
			return i18n.core("jdbc_ext_description_tsidb_default", new String[]{getUrl()});
	}

	private final String getStatusDescriptionDefault()
	{
		// Same split as getDescriptionDefault, using the status message keys.
		if (this.journal.isRdb())
			return i18n.core("jdbc_ext_status_description_rdb_default");
		else
			return i18n.core("jdbc_ext_status_description_tsidb_default", new String[]{getUrl()});
	}
}
