/*
 * Keeps the list types that can be looked up by name: configured types loaded from list/types
 * under the configuration directory, plus every standard type. init must run before lookups. It
 * loads the configured types into a concurrent map, then drops any that reuse a standard name and
 * adds the standard types themselves.
 */
package tsi.config;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.config.ListTypeFactory;
import com.bralatix.sdk.list.AbstractConfiguredListType;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.list.StandardListType;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@Beta
public final class ListTypeFactory_
	extends AbstractConfiguredElementFactory
	implements ListTypeFactory
{
    /**
     * The directory name for lists (relative to the configuration directory).
     */
    private static final String DIRECTORY_NAME_LIST = "list";
    /**
     * The directory name for types (relative to DIRECTORY_NAME_LIST).
     */
    private static final String DIRECTORY_NAME_TYPES = "types";

    private static final String getListTypesDirectoryPath(final String configdir){
        return configdir + File.separator + DIRECTORY_NAME_LIST + File.separator + DIRECTORY_NAME_TYPES;
    }

	private final ConcurrentMap<String, ListType> name2type = new ConcurrentHashMap<>();

	public final void init(final String configdir)
	{
		loader().createConfiguredElements(getListTypesDirectoryPath(configdir), AbstractConfiguredListType.class, null, name2type);

		for (final StandardListType standard : StandardListType.values())
		{
			// A configured type that claims a standard name is removed and logged, not thrown, so
			// init still completes.
			final ListType custom = name2type.remove(standard.getName());
			if (custom != null)
				Debug.logError(new ConfigurationException(standard.getName() + " is a standard ListType."), "Ignoring this configuration that uses a reserved name");
			// Standard types are registered under their lowercase enum name.
			name2type.put(standard.name().toLowerCase(), standard);
		}
	}

	@Override
	public final ListType getType(final String name)
	{
		if (name == null)
			return null;

		// Standard names are checked first, so they resolve to the enum even if the map held
		// something else under that name.
		final StandardListType standard = StandardListType.fromName(name);
		if (standard != null)
			return standard;

		return name2type.get(name);
	}

	@Override
	public final Collection<ListType> getAll() {
		// A read-only view of the map values, standard types included.
		return Collections.unmodifiableCollection(name2type.values());
	}
}
