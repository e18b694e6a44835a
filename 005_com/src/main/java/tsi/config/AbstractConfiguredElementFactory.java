package tsi.config;

import com.bralatix.sdk.Configuration;

import java.io.File;
import java.util.Map;

/**
 * <p>
 * Base for factories of configured elements, providing access to the default configured element
 * loading services.
 * </p>
 */
public abstract class AbstractConfiguredElementFactory
{
    /**
     * Configuration creator that removes the normal metadata properties before creating the base configuration.
     */
    private static final class ConfigurationCreatorForDefaults implements ConfigurationCreator 
    {
        
        /**
         * Remove the normal metadata properties, then use the base configuration creation process.
         * 
         * @param name The name of the configuration config element.
         * @param props The properties for the configuration element
         * @param path The file of the configuration element
         * @return Created configuration object
         */
        @Override
        public final Configuration createConfiguration(String name, Map<?,?> props, File path) 
        {
           // The metadata properties are removed from the caller's map itself before the base
           // configuration is built, so the created configuration does not receive them.
           SpecialConfigurationProperty.removeNormalMetaDataProperties(props);
           return NormalConfigurationCreator.createBaseConfiguration(name, props, path);
        }
    }
    
    
    /**
     * Both shared services are created once; they differ only in the second flag, which turns on
     * alias support.
     */
    private static final ConfiguredElementLoadingService DEFAULT_LOADING_SERVICE = new DefaultConfiguredElementLoadingService(true, false);
    private static final ConfiguredElementLoadingService DEFAULT_LOADING_SERVICE_WITH_ALIAS_SUPPORT = new DefaultConfiguredElementLoadingService(true, true);
    
    /**
     * The default configured element loading service.
     * 
     * @return The default configured element loading service
     */
    public static final ConfiguredElementLoadingService defaultLoader()
    {
        return DEFAULT_LOADING_SERVICE;
    }
    
    /**
     * The default configured element loading service, with alias support.
     * 
     * @return The default configured element loading service with alias support
     */
    public static final ConfiguredElementLoadingService defaultLoaderWithAliasSupport()
    {
        return DEFAULT_LOADING_SERVICE_WITH_ALIAS_SUPPORT;
    }
    
    
    /**
     * Creates the configurations found in the given directory using the simplest search parameters
     * and a creator that strips the normal metadata properties.
     * 
     * @param defaultsDirectory The path for the defaults directory.
     * @param map Where to store and look for newly created configuration entries.
     */
    protected static final void createConfigurationsForDefaults(String defaultsDirectory, Map<String, Configuration> map)
    {
        // Results go into the caller's map through the default service without alias support; the
        // final argument is always null here.
        defaultLoader().createConfigurations(SimplestConfigurationSearchParameters.withDefaultOptions(defaultsDirectory), new ConfigurationCreatorForDefaults(), map, null);
    }
    
    /**
     * <p>
     * The service that loads the configured elements. Subclasses can override this to supply
     * a custom loading service.
     * </p>
     * 
     * @return ConfiguredElementLoadingService the loading service
     */
    protected ConfiguredElementLoadingService loader()
    {
        // By default this returns the same shared service as defaultLoader(), so subclasses that
        // do not override it share one instance.
        return DEFAULT_LOADING_SERVICE;
    }

}
