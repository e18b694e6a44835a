/*
 * Keeps the registry of list types: the configured types loaded from the list/types folder plus
 * every StandardListType, with the standard types taking precedence over any configuration that
 * uses their names.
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
public final class ListTypeFactory_ extends AbstractConfiguredElementFactory implements ListTypeFactory {
  public static final ListTypeFactory_ createInstance(String configDirectoryPath) {
    return new ListTypeFactory_(configDirectoryPath);
  }

  private static final String DIRECTORY_NAME_LIST = "list";
  private static final String DIRECTORY_NAME_TYPES = "types";

  private static final String getListTypesDirectoryPath(final String configdir) {
    return configdir + File.separator + DIRECTORY_NAME_LIST + File.separator + DIRECTORY_NAME_TYPES;
  }

  private final ConcurrentMap<String, ListType> name2type = new ConcurrentHashMap<String, ListType>();

  private ListTypeFactory_(String configDirectoryPath) {
    super(configDirectoryPath);

    // Configured types are loaded first so that the loop below can evict any that claim a standard
    // name.
    initLoader().createConfiguredObjects(getListTypesDirectoryPath(configDirectoryPath), AbstractConfiguredListType.class, null, name2type);

    // Configured list types may not use names reserved by standard list types;
    // such configurations are dropped and the standard types are registered.
    for (StandardListType standard : StandardListType.values()) {
      final ListType custom = name2type.remove(standard.getName());
      if (custom != null) {
        Debug.logError(new ConfigurationException(standard.getName() + " is a standard ListType."),
            "Ignoring this configuration that uses a reserved name");
      }

      // Standard types are stored under their lowercased enum constant name, which is how getAll
      // comes to include them.
      name2type.put(standard.name().toLowerCase(), standard);
    }
  }

  @Override
  public final ListType getType(String name) {
    if (name == null) {
      return null;
    }

    // Standard names are resolved before the map is consulted, so a standard type is returned even
    // if the map entry was replaced.
    final StandardListType standard = StandardListType.fromName(name);
    if (standard != null) {
      return standard;
    }

    return name2type.get(name);
  }

  @Override
  public final Collection<ListType> getAll() {
    // The returned view is read-only but reflects the live map, including every standard type.
    return Collections.unmodifiableCollection(name2type.values());
  }

}
