/*
 * Base for factories that load view configurations. createViewConfigs scans one directory and
 * fills the caller's map, creating each configuration through a creator built from the subclass's
 * required super class, its default class and the "viewconfig" property.
 */
package tsi.config;

import java.util.Map;

public abstract class AbstractViewFactory<V extends ViewConfig> extends AbstractConfiguredElementFactory {
  // view types

  public static final String TRACTION_VIEW = "tractionview";
  public static final String SDL = "sdl";

  // common overrides in view configurations

  public static final String TITLE_PROVIDER = "titleprovider";
  public static final String RS_KEYWORDS = "rskeywords";

  public static final String PROP_NAME_VIEWCONFIG = "viewconfig";

  protected AbstractViewFactory(String configDirectoryPath) {
    super(configDirectoryPath);
  }

  /**
   * The results map is filled in place; this method returns nothing and keeps no copy of its own.
   */
  protected final void createViewConfigs(String directoryPath, Map<String, V> results) {
    initLoader()
        .createConfiguredObjects(
            SimplestConfigurationSearchParameters.withDefaultOptions(directoryPath),
            NormalConfigurationCreator.withNoDefaults(),
            getViewConfigCreator(),
            results);
  }

  private final ObjectCreator<V> getViewConfigCreator() {
    // A new creator is built on each call from the two class hooks, so subclasses must return
    // usable classes whenever loading runs.
    return DefaultConfiguredElementCreator.createInstance(
        getViewConfigSuperClass(), getDefaultViewConfigClass(), PROP_NAME_VIEWCONFIG);
  }

  protected abstract Class<V> getViewConfigSuperClass();

  protected abstract Class<? extends V> getDefaultViewConfigClass();
}
