/*
 * Loads every importer configured in the importers subdirectory of a configuration directory into
 * a name-keyed map, once, during construction. Lookups by name then read that map. Separately, a
 * static pool of striped locks hands out a setup lock per importer name, shared by all factory
 * instances. This class never acquires those locks itself.
 */
package tsi.config;

import com.google.common.util.concurrent.Striped;

import core.traction.sdk.util.Importer;
import core.traction.sdk.util.SdlImporter;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;

public final class ImporterFactory extends AbstractConfiguredElementFactory {

  private static final String DIRECTORY_NAME_IMPORTERS = "importers";

  /**
   * Two weakly referenced stripes created on demand: equal names always map to the same stripe,
   * while different names may share one.
   */
  private static final Striped<Lock> name2setupLock = Striped.lazyWeakLock(2);

  public static final Lock getSetupLock(String importerName) {
    return name2setupLock.get(importerName);
  }

  /**
   * Filled only by the loader in the constructor, so the map is complete by the time
   * createInstance returns.
   */
  private final ConcurrentMap<String, Importer> name2importer = new ConcurrentHashMap<>();

  public static final ImporterFactory createInstance(String configDirectoryPath) {
    return new ImporterFactory(configDirectoryPath);
  }

  private static final String getImportersDirectoryPath(String configDirectoryPath) {
    return configDirectoryPath + File.separator + DIRECTORY_NAME_IMPORTERS;
  }

  /**
   * Loads the importers configured in the importers directory.
   */
  private ImporterFactory(String configDirectoryPath) {
    super(configDirectoryPath);
    // The loader scans the importers directory, builds each element through the creator and stores
    // it in name2importer under its configured name.
    initLoader()
    	.createConfiguredObjects(
			  SimplestConfigurationSearchParameters
			    .withDefaultOptions(getImportersDirectoryPath(configDirectoryPath)),
			  NormalConfigurationCreator.withNoDefaults(),
			  DefaultConfiguredElementCreator.createInstance(Importer.class, SdlImporter.class),
			  name2importer
			);
  }

  public final Importer getImporter(String name) {
    // ConcurrentHashMap rejects null keys with a NullPointerException, so this guard turns a null
    // name into a null result instead.
    if (name == null) {
      return null;
    }
    return name2importer.get(name);
  }
}
