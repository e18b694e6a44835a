/*
 * Builds the admin view page that edits one search engine's setup settings. fromSearchEngineConfig
 * finds the engine's "search" template and builds a page from that template's settings list spec.
 * It then calls setConfiguration, which takes the engine configuration's "setup_view" namespace
 * and merges it with a property set describing a single "searchsetup" setting container. The inner
 * GetProperty answers that container's settings, type and class from settingsListSpec. The
 * container properties class links each container back to this page. Window name, features and
 * size, and the base URL with its engine parameter, all come from the engine's configuration name
 * and "searchsetup" properties.
 */
package core.traction.sdk.search.unified.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.search.SearchConfig;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.settings.SettingContainerProperties;
import com.bralatix.sdk.settings.SettingContainerPropertiesProvider;
import com.bralatix.sdk.settings.SettingType;

import tsi.config.AdminViewPage;
import tsi.config.FileTemplate_;
import tsi.sdk.settings.containers.SearchSetup;

/**
 * AdminView wrapper around a SearchEngine setup window.
 */
public final class SearchEngineSetupPage extends AdminViewPage
    implements SettingContainerPropertiesProvider<AdminViewPage> {

  /** The namespace for user agent window properties. */
  private static final String PROP_NS_UA = "searchsetup";
  
  /** The name of setting_container namespace containing the search engine setup settings. */
  private static final String PROP_NS_SEARCHSETUP = "searchsetup";
  
  /**
   * Create an AdminViewPage wrapper for a search engine 
   * @param searchEngine
   * @return null if there is no setup configuration for the search engine
   */
  public static final SearchEngineSetupPage fromSearchEngineConfig(
      SearchEngine<?,?> searchEngine) {
    // No matching template means the engine has no setup page, so the factory returns null instead
    // of a page.
    FileTemplate_ searchEngineTemplate = getMatchingTemplate(searchEngine);
    if (searchEngineTemplate == null) {
      return null;
    }
    Configuration config = searchEngine.getConfiguration();
    SearchEngineSetupPage page = new SearchEngineSetupPage(searchEngineTemplate.getSettings());
    // The constructor has already stored settingsListSpec, and the GetProperty that
    // setConfiguration builds reads that field.
    page.setConfiguration(config);
    return page;
  }
  
  private static final FileTemplate_ getMatchingTemplate(
      SearchEngine<? extends SearchConnector,? extends SearchConfig> searchEngine) {
    return SearchSetup.getSearchEngineTemplateFile(searchEngine, "search");
  }
  
  private final String settingsListSpec;
  
  /**
   * Create a setup page using the given settings list spec.
   */
  private SearchEngineSetupPage(String settingListSpec) {
    this.settingsListSpec = settingListSpec;
  }
  
  @Override
  public final void setConfiguration(Configuration config) {
    // The no-argument getSettingContainerProperties is the private overload returning a
    // GetProperty, not the public three-argument one. The namespace is renamed to the original
    // config name so getWindowName and getBaseUrlGenerator still see the engine's name.
    super.setConfiguration(getEffectiveConfiguration(
      config.getNamespace("setup_view").withNewName(config.getName()), 
      getSettingContainerProperties()));
  }
  
  @Override
  public final SettingType getMasterSettingType() {
    return ServerConfiguration.getInstance().getSettingTypeProvider().getSettingType(
        "search");
  }

  @Override
  public final String getWindowName(Context context) {
    // For example, a configuration named "lucene" gives the window name "searchsetup-lucene".
    return PROP_NS_SEARCHSETUP + "-" + getConfiguration().getName();
  }

  @Override
  public final String getWindowFeatures(Context context) {
    return getUserAgentViewWindowProperty(context, PROP_NS_UA, "features");
  }

  @Override
  public final int getWindowWidth(Context context) {
    return getUserAgentViewWindowPropertyInt(context, PROP_NS_UA, "width");
  }

  @Override
  public final int getWindowHeight(Context context) {
    return getUserAgentViewWindowPropertyInt(context, PROP_NS_UA, "height");
  }

  @Override
  public final SettingContainerProperties<AdminViewPage> getContainerProperties(
      String containerName,
      GetProperty containerProperties,
      String containingConfigurationName) {
    // Delegates to the public overload, so each call builds a new container properties object.
    return getSettingContainerProperties(
        containerName,
        containerProperties,
        containingConfigurationName);
  }

  public final SettingContainerProperties<AdminViewPage> getSettingContainerProperties(
      String containerName,
      GetProperty containerProperties,
      String containingConfigurationName) {
    return new SearchEngineSettingContainerProperties(
        containerName,
        containerProperties,
        containingConfigurationName);
  }
  
  @Override
  protected final TractionUrlGenerator getBaseUrlGenerator(Context context, TractionUrlGenerator urlgen) {
    // Edits the copy rather than the URL that urlgen returned, then sets the engine name and drops
    // h_referer before building the new generator.
    TractionUrl modified = urlgen.getUrl(context).copy();
    modified.setParameter("searchengine", getConfiguration().getName());
    modified.removeParameter("h_referer");
    return modified.getUrlGenerator();
  }
  
  @Override
  protected final String getViewType() {
    return "searchsetup";
  }
  
  private final GetProperty getSettingContainerProperties() {
    return new SearchEngineSettingContainerGetProperty();
  }
  
  /**
   * Provide the search-engine-specific setting container list for processing the search engine's
   * setup page.
   */
  private final class SearchEngineSettingContainerGetProperty implements GetProperty {
    
    @Override
    public final String getProperty(String name) {
      // The other three keys are namespaced with SimplePropertyNameMapper.ns under the same name
      // this answer lists, so the listed container finds its settings, type and class.
      if ("setting_containers".equals(name)) {
        return PROP_NS_SEARCHSETUP;
      } else if (SimplePropertyNameMapper.ns(PROP_NS_SEARCHSETUP, "settings").equals(name)) {
        return settingsListSpec;
      } else if (SimplePropertyNameMapper.ns(PROP_NS_SEARCHSETUP, "type").equals(name)) {
        return "search";
      } else if (SimplePropertyNameMapper.ns(PROP_NS_SEARCHSETUP, "class").equals(name)) {
        return SearchSetup.class.getName();
      } else {
        // Any other name, including an unknown one, yields null.
        return null;
      }
    }

    @Override
    public final String[] getPropertyNames() {
      // Lists exactly the four names getProperty answers, in the same order.
      return new String[] {
          "setting_containers",
          SimplePropertyNameMapper.ns(PROP_NS_SEARCHSETUP, "settings"),
          SimplePropertyNameMapper.ns(PROP_NS_SEARCHSETUP, "type"),
          SimplePropertyNameMapper.ns(PROP_NS_SEARCHSETUP, "class")
      };
    }
    
  }
  
  private final class SearchEngineSettingContainerProperties 
      extends SettingContainerProperties<AdminViewPage> {

    public SearchEngineSettingContainerProperties(String containerName,
        GetProperty containerProperties, String containingConfigurationName) {
      super(containerName, containerProperties, containingConfigurationName);
    }

    @Override
    public final AdminViewPage getContainingPage() {
      // An inner (non-static) class, so it can return the enclosing page instance.
      return SearchEngineSetupPage.this;
    }
    
  }
}
