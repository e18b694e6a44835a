package tsi.config;

import com.bralatix.sdk.util.log.Debug;

import java.util.Map;

public abstract class AbstractViewFactory<V extends ViewConfig>
extends AbstractConfiguredElementFactory {


	/**
	 * {@code TRACTION_VIEW} "tractionview"
	 */
	public static final String TRACTION_VIEW = "tractionview";

	/**
	 * {@code SDL} "sdl"
	 */
	public static final String SDL = "sdl";

  /**
   * {@code TITLE_PROVIDER} "titleprovider"
   */
  public static final String TITLE_PROVIDER = "titleprovider";

	/**
	 * {@code RS_KEYWORDS} "rskeywords"
	 */
	public static final String RS_KEYWORDS = "rskeywords";

  /**
   * {@code PROP_NAME_VIEWCONFIG} "viewconfig"
   */
  public static final String PROP_NAME_VIEWCONFIG = "viewconfig";


  /**
	 * Initialize this {@code AbstractViewFactory}.
	 *
	 * @param configDirectoryPath The path to the configuration directory.
	 */
	public abstract void init(
		final String
		configDirectoryPath
	);

	/**
	 * Loads every view config under directoryPath into results, keyed by configured name.
	 */
	protected final void createViewConfigs(
    final String directoryPath,
		final Map<String, V> results
	)
	{
    loader()
    .createConfiguredElements(
      SimplestConfigurationSearchParameters.withDefaultOptions(directoryPath),
      NormalConfigurationCreator.withNoDefaults(),
      getViewConfigInstanceParameters(),
      results);
  }

  /**
   * Configs must subclass getViewConfigSuperClass(); getDefaultViewConfigClass() is used when none
   * is named, and problems are reported to Debug.err.
   */
  private final InstanceParameters<V> getViewConfigInstanceParameters() {
    return
      SimplestInstanceParameters.createInstance(
        true,
        PROP_NAME_VIEWCONFIG,
        getViewConfigSuperClass(),
        getDefaultViewConfigClass(),
        Debug.err);
  }

  protected abstract Class<V> getViewConfigSuperClass();

  /**
   * @return the default view config class
   */
  protected abstract Class<? extends V> getDefaultViewConfigClass();
}
