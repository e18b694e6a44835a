package core.traction.sdk.search.unified.admin;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.settings.SettingContainerProperties;
import com.bralatix.sdk.settings.SettingContainerPropertiesProvider;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.log.Debug;

import java.util.Set;

import tsi.config.AdminViewPage;
import tsi.config.FileTemplate_;
import tsi.sdk.settings.containers.SearchSetup;

/**
 * {@link AdminViewPage} for setting up admin objects related to a {@link SearchEngine},
 * based on the settings listed in the search engine's template.
 */
public final class SearchEngineSetupPage 
        extends AdminViewPage 
                        implements SettingContainerPropertiesProvider<AdminViewPage> {
    
    /**
     * The view type we use to configure web client settings, etc on each search engine
     */
    private static final String PROP_NS_UA = "searchsetup";
    
    /**
     * This is kept as a separate name for the property namespace but must stay equal to the view
     * type, since the container properties and the window settings share one prefix.
     */
    private static final String PROP_NS_SEARCHSETUP = PROP_NS_UA;
    
    /**
     * @return the search setup page for the search engine, or NULL if it has no matching
     *  template or the template fails to load
     */
    public static final SearchEngineSetupPage fromSearchEngineConfig(SearchEngine searchEngine) {
        FileTemplate_ searchEngineTemplate;
        try {
            // note - we do this first so we never get to building the page for engines that don't use
            //        administrative objects at all
            searchEngineTemplate = getMatchingTemplate(searchEngine);
        } catch (ConfigurationException e) {
            // A template that fails to load is logged and treated like a missing template, so
            // callers get null instead of an exception.
            Debug.logError(e, "Failed to load template for search engine " + searchEngine);
            return null;
        }
        
        if (searchEngineTemplate == null) {
            return null;
        }
        
        Configuration config = searchEngine.getConfiguration();
        return new SearchEngineSetupPage(config, searchEngineTemplate.getSettings());
    }
    
    /**
     * @return the FileTemplate_ for the search engine, or NULL if none
     */
    private static final FileTemplate_ getMatchingTemplate(SearchEngine searchEngine) {
        return SearchSetup.getSearchEngineTemplateFile(searchEngine, "search");
    }
    
    /**
     * {@link GetProperty}-style class defining our {@code setting_containers}
     * property and sub-properties.
     */
    private final class SearchEngineSettingContainerGetProperty implements GetProperty {
        @Override
        public final String getProperty(String name) {
            // This names the single setting container, "searchsetup", whose sub-properties are
            // served by the branches below under that namespace.
            if ("setting_containers".equals(name)) {
                return PROP_NS_UA;
            }
            if (SimplePropertyNameMapper.ns(PROP_NS_SEARCHSETUP, "settings").equals(name)) {
                // The settings list comes from the engine's template, which determines which
                // settings the container shows.
                return settingsListSpec;
            }
            if (SimplePropertyNameMapper.ns(PROP_NS_SEARCHSETUP, "type").equals(name)) {
                return "search";
            }
            if (SimplePropertyNameMapper.ns(PROP_NS_SEARCHSETUP, "class").equals(name)) {
                return SearchSetup.class.getName();
            }
            // Any other name is unknown here and yields null, which keeps it consistent with
            // getPropertyNames.
            return null;
        }

        @Override
        public final Set<String> getPropertyNames() {
            // This set must list exactly the names that getProperty answers, or iterating over the
            // properties would miss or invent entries.
            return ImmutableSet.of(
                    "setting_containers",
                    SimplePropertyNameMapper.ns(PROP_NS_SEARCHSETUP, "settings"),
                    SimplePropertyNameMapper.ns(PROP_NS_SEARCHSETUP, "type"),
                    SimplePropertyNameMapper.ns(PROP_NS_SEARCHSETUP, "class"));
        }
    }
    
    /**
     * {@link SettingContainerProperties} implementation for our {@code setting_containers}
     * properties and sub-properties.
     */
    private final class SearchEngineSettingContainerProperties 
            extends SettingContainerProperties<AdminViewPage> {

        public SearchEngineSettingContainerProperties(String containerName,
                                                      GetProperty containerProperties,
                                                      String containingConfigurationName) {
            super(containerName, containerProperties, containingConfigurationName);
        }

        @Override
        public final AdminViewPage getContainingPage() {
            return SearchEngineSetupPage.this;
        }
    }
    
    
    /*********************************************************************
     * Class fields and methods
     */

    /**
     * The settings list from the search engine's template
     */
    private final String settingsListSpec;
    /**
     * This field is initialised before the constructor body runs, so it is already usable when
     * effectiveConfig is computed. The inner class reads settingsListSpec lazily, when a property
     * is requested, not when it is created.
     */
    private final GetProperty settingContainerProps = new SearchEngineSettingContainerGetProperty();
    
    /**
     * The {@link Configuration} to use for our name and properties for the
     * IFrame we create.
     */
    private final Configuration effectiveConfig;
    
    /**
     * Create a SearchEngineSetupPage for the setup
     */
    private SearchEngineSetupPage(Configuration config, String settingListSpec) {
        super(config);
        // the namespace for retrieving our settings
        this.effectiveConfig = getEffectiveConfiguration(
                config.getNamespace("setup_view").withNewName(config.getName()), 
                settingContainerProps);
        this.settingsListSpec = settingListSpec;
    }

    @Override
    public final Configuration getConfiguration() { return effectiveConfig; }
    
    @Override
    public final SettingType getMasterSettingType() {
        return ServerConfiguration.getInstance().getSettingFactory().getSettingType("search");
    }

    @Override
    public final String getWindowName(Context context) {
        // make the window name unique per search engine configuration
        return PROP_NS_UA + "-" + getConfiguration().getName();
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
    public final SettingContainerProperties<AdminViewPage> getContainerProperties(String containerName,
    		                                                                      GetProperty containerProperties, 
    		                                                                      String containingConfigurationName) {
    	return getSettingContainerProperties(containerName, containerProperties, containingConfigurationName);
    }
    
    public final SettingContainerProperties<AdminViewPage> getSettingContainerProperties(String containerName,
                                                                                         GetProperty containerProperties, 
                                                                                         String containingConfigurationName) {
        return new SearchEngineSettingContainerProperties(containerName, containerProperties, containingConfigurationName);
    }
    
    @Override
    protected final TractionUrlGenerator getBaseUrlGenerator(Context context, TractionUrlGenerator urlgen) {
        TractionUrl modified = urlgen.getUrl(context).copy();
        // pass along which search engine this page is operating within
        modified.setParameter("searchengine", getConfiguration().getName());
        // The setup page is bound to the engine through the searchengine parameter, and the
        // referer parameter is dropped so it is not carried into generated links. The URL is
        // copied first, so the caller's generator is left unchanged.
        modified.removeParameter("h_referer");
        return modified.getUrlGenerator();
    }
    
    @Override
    protected final String getViewType() {
        return PROP_NS_UA;
    }
}
