package tsi.config;

import com.bralatix.sdk.Configuration;

import java.io.File;
import java.util.Map;
import java.util.Objects;

/**
 * An abstract base configured element factory. It is responsible for accepting a root configuration
 * directory path and reading in the configuration files that are in that root directory based on
 * the supplied configured object creator.
 */
public abstract class AbstractConfiguredElementFactory {
  /**
   * Shared, stateless-looking singletons; the second flag differs only in enabling alias support.
   */
  private static final ConfiguredObjectLoadingService DEFAULT_LOADING_SERVICE =
      new DefaultConfiguredObjectLoadingService(true, false);
  private static final ConfiguredObjectLoadingService DEFAULT_LOADING_SERVICE_WITH_ALIAS_SUPPORT =
      new DefaultConfiguredObjectLoadingService(true, true);

  /**
   * Used for built-in defaults, which strips the normal-file metadata properties before the base
   * configuration is built.
   */
  private static final class ConfigurationCreatorForDefaults implements ConfigurationCreator {
    @Override
    public final Configuration createConfiguration(
        String name, Map<?, ?> properties, File directory) {
      // Since this is only used for default/known/built-in elements, ignore all normal-file
      // only special metadata properties.
      SpecialConfigurationProperty.removeNormalMetaDataProperties(properties);

      return NormalConfigurationCreator.createBaseConfiguration(name, properties, directory);
    }
  }

  public static final ConfiguredObjectLoadingService initLoader() {
    return DEFAULT_LOADING_SERVICE;
  }

  public static final ConfiguredObjectLoadingService initLoaderWithAliasSupport() {
    return DEFAULT_LOADING_SERVICE_WITH_ALIAS_SUPPORT;
  }

  /**
   * The element loading service of the factories that create their elements through
   * {@link InstanceParameters} rather than an {@link ObjectCreator}.
   */
  private static final ConfiguredElementLoadingService DEFAULT_ELEMENT_LOADING_SERVICE =
      new DefaultConfiguredElementLoadingService(true, false);

  public static final ConfiguredElementLoadingService defaultLoader() {
    return DEFAULT_ELEMENT_LOADING_SERVICE;
  }

  private static final ConfiguredElementLoadingService DEFAULT_ELEMENT_LOADING_SERVICE_WITH_ALIAS_SUPPORT =
      new DefaultConfiguredElementLoadingService(true, true);

  public static final ConfiguredElementLoadingService defaultLoaderWithAliasSupport() {
    return DEFAULT_ELEMENT_LOADING_SERVICE_WITH_ALIAS_SUPPORT;
  }

  protected ConfiguredElementLoadingService loader() {
    return DEFAULT_ELEMENT_LOADING_SERVICE;
  }

  /**
   * The trailing null is passed for the loader's last argument; results are added to the caller's
   * map.
   */
  protected static final void createConfigurationsForDefaults(
      ConfiguredObjectLoadingService loader,
      String directoryPath,
      Map<String, Configuration> results) {
    loader.createConfigurations(
        SimplestConfigurationSearchParameters.withDefaultOptions(directoryPath),
        new ConfigurationCreatorForDefaults(),
        results,
        null);
  }

  protected final String configDirectoryPath;

  public AbstractConfiguredElementFactory(String configDirectoryPath) {
    super();

    // Fails at construction so every path built from configDirectoryPath has a non-null root.
    Objects.requireNonNull(configDirectoryPath, "configuration directory path");

    this.configDirectoryPath = configDirectoryPath;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [" + configDirectoryPath + "]";
  }
}
