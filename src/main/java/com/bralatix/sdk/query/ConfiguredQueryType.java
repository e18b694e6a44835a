package com.bralatix.sdk.query;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.QueryTypeFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.DocumentType;

/**
 * Query type backed by a configuration element; its group name is checked once at construction,
 * then looked up by name on each call.
 */
public class ConfiguredQueryType extends ConfiguredElement implements QueryType {

	/** Configuration property name for the query group this query type is in. */
	public static final String PROP_NAME_GROUP = "group";

	/** Configuration property name for a query type's result type. */
	public static final String PROP_NAME_RESULT_TYPE = "result_type";


	/**
	 * Quasi-accessor for 'static' use.
	 */
	protected static final QueryTypeFactory queryTypes() {
		// The bootstrap configuration, when it is ready, takes precedence over the server
		// configuration; the server configuration is used only while bootstrap returns null.
		final BootstrapConfiguration boot = BootstrapConfiguration.getInstanceIfReady();
		return boot == null ? ServerConfiguration.getInstance().getQueryTypes() : boot.getQueryTypes();
	}


	/**
	 * Name of the query type group this query type is in.
	 */
	private final String groupName;


	/**
	 * Creates a query type from <code>config</code>; throws a {@link ConfigurationException}
	 * if the configured group cannot be found.
	 */
	public ConfiguredQueryType(final Configuration config) {
		super(config);
		// A missing group property falls back to "general", which must therefore exist as a
		// configured group.
		this.groupName = SimpleProperties.loadString(config, PROP_NAME_GROUP, "general");
		// sanity check that group exists; throw exception if not... (no configured query type group found)
		if (queryTypes().getQueryTypeGroup(this.groupName) == null) {
			throw new ConfigurationException("No query type group could be found for the name '"+this.groupName+"'.");
		}
	}


	@Override
	public ConfiguredElement getGroup() {
		// The group is looked up again on each call rather than cached, so it follows whichever
		// factory queryTypes() currently returns.
		return queryTypes().getQueryTypeGroup(this.groupName);
	}


	/**
	 * Determines the result type of this query type, based upon the value
	 * of the {@link #PROP_NAME_RESULT_TYPE} in this instance's configuration.
	 * 
	 * @return The configured result type for the query type; or <code>null</code> if query
	 * 		type returns regular (non-specialized) Traction entries.
	 */
	@Override
	public final DocumentType getResultType() {
		DocumentType result;
		// The value is trimmed and a missing value becomes empty, so a blank property falls to the
		// default branch and yields the entry type, not null.
		switch (SimpleProperties.loadTrimmedOrEmpty(getConfiguration(), PROP_NAME_RESULT_TYPE)) {
			  case "a"
			: case "attachment":
				result = DocumentType.attachmentType();
				break;
			  case "f"
			: case "file"
			: case "share"
			: case "projectshare"
			: case "p":
				result = DocumentType.fileType();
				break;
			  case "n"
			: case "name"
			: case "pagename":
				result = DocumentType.pageNameType();
				break;
			  case "o"
			: case "nameoperation"
			: case "pagenameoperation":
				result = DocumentType.pageNameOperationType();
				break;
			  case "d"
			: case "document":
				result = null; // NOTE: null means it will be a regular Traction entry, nothing 'special'
				break;
			default : // DEFAULT to giving an entry, regular Traction entry
				// (there could be some configuration errors where the values would be incorrect or missing alogether,
				// but using a default giving the entry type would be better than null or throwing exception, especially
				// as type would be nice to have... but also at least this lets the query type continue being usable
				// in some manner, even if there is a misconfiguration...)
				result = DocumentType.entryType();
				break;
		}
		return result;
	}

}
