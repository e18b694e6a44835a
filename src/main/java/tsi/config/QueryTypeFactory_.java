/*
 * Loads query type groups and configured query types from a configuration directory into two
 * name-keyed maps, then serves lookups by name. The constructor runs init, which puts a
 * thread-local bootstrap configuration in place whose getQueryTypes returns this factory, loads
 * groups from query/groups and then types from query/types, and restores the previous
 * configuration afterwards. After loading, every built-in query type is stored under its own name,
 * replacing any configured type of that name.
 */
package tsi.config;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.config.QueryTypeFactory;
import com.bralatix.sdk.query.BuiltInQueryType;
import com.bralatix.sdk.query.ConfiguredQueryType;
import com.bralatix.sdk.query.QueryType;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tsi.util.ThreadLocalData_;

/**
 * <strong>EXPERIMENTAL!!</strong>
 */
@Beta
public final class QueryTypeFactory_ extends AbstractConfiguredElementFactory implements QueryTypeFactory
	{

	public static final QueryTypeFactory_ createInstance(String configDirectoryPath) {
		return new QueryTypeFactory_(configDirectoryPath);
	}

	private QueryTypeFactory_(String configDirectoryPath) {
		super(configDirectoryPath);
		// Field initializers run after super returns, so both maps already exist when init fills
		// them, and they are filled before createInstance returns.
		init(configDirectoryPath);
	}
	/** Top level directory. */
	public static final String QUERY_DIR = "query";

	/** Name of query type directory. */
	public static final String TYPES_DIR = QUERY_DIR + File.separator + "types";

	/** Name of group directory. */
	public static final String GROUPS_DIR = QUERY_DIR + File.separator + "groups";

	// Maps name => com.bralatix.sdk.ConfiguredElement instances.
	// Instances of com.bralatix.sdk.ConfiguredElement.
	private final Map<String, ConfiguredElement> name2group = new HashMap<>();

	// Maps name => QueryType instances.
	// Instances of ConfiguredQueryType + BuiltInQueryType.
	private final Map<String, QueryType> name2queryType = new HashMap<String, QueryType>();

	public final void init(String configDirectoryRootPath)
		{
		BootstrapConfiguration_ current = BootstrapConfiguration_.getInternalInstance();
		// During loading, any code that reads the thread-local bootstrap configuration gets this
		// factory, which is still being filled, as its query types.
		ThreadLocalData_.setBootstrapConfiguration(getChainedBootstrapConfiguration(current));

		try
			{
			init_(configDirectoryRootPath);
			}
		finally
			{
			// Runs even if loading throws, so the thread never keeps a configuration that points
			// at this factory.
			ThreadLocalData_.setBootstrapConfiguration(current);
			}
		}

	/**
	 * Create groups & query types.
	 */
	private final void init_(String configDirectoryRootPath)
		{
		// Lifecycle for group.
		String groupsDir = configDirectoryRootPath + File.separator + GROUPS_DIR;
		this.loader().createConfiguredElements(groupsDir,
		                                       ConfigFile.class,
		                                       ConfigFile.class,
		                                       name2group);

		// Lifecycle for ConfiguredQueryType.
		String typesDir = configDirectoryRootPath + File.separator + TYPES_DIR;
		this.loader().createConfiguredElements(typesDir,
		                                       ConfiguredQueryType.class,
		                                       ConfiguredQueryType.class,
		                                       name2queryType);

		// Now hard-code all Traction built-ins by association to a QueryType instance
		// that maintains metadata.
		for (BuiltInQueryType builtInType : BuiltInQueryType.values())
			{
			String name = builtInType.getName();
			QueryType custom = name2queryType.get(name);
			// A configured type whose file name matches a built-in name is logged here and then
			// replaced below.
			if (custom != null)
				{
				// Normally, this shouldn't happen but we're pretty flexible here.
				Debug.logWarning(name + " now associated with " + builtInType + " but was already associated with " + custom + ".");
				}

			// The put is unconditional, so for any shared name the built-in replaces the
			// configured type.
			name2queryType.put(name, builtInType);
			}
		}

	@Override
	public final QueryType getQueryType(String name)
		{
		// Returns null for a name that is neither configured nor built in.
		return name2queryType.get(name);
		}

	@Override
	public final ConfiguredElement getQueryTypeGroup(String name)
		{
		return name2group.get(name);
		}

	private final BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current)
		{
		// Only getQueryTypes is overridden; all other behaviour comes from the
		// StaticForwardingBootstrapConfiguration built around current.
		return new StaticForwardingBootstrapConfiguration(current)
			{
			@Override
			public final QueryTypeFactory getQueryTypes()
				{
				return QueryTypeFactory_.this;
				}
			};
		}

	}
