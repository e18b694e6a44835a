/*
 * A configured element whose configuration comes from the template settings of the configuration
 * it is given. When template settings exist, they are copied into an ordered map, the base
 * configuration's normal metadata properties are added, and a Configuration_ is built with the
 * base name and path. Otherwise the base configuration is used unchanged. getSettingValues returns
 * the original template settings map, not the merged one.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ConfigFile
extends ConfiguredElement
{
    private static final Configuration createConfigurationWithTemplateSettings(final Configuration baseConfig)
    {
        final Map<String, String> templateConfigProps = baseConfig.getTemplateSettings();
        
        Configuration retVal;
        
        // Null or empty template settings keep the base configuration itself, and no copy is made.
        if(CollectionsUtil.isNullOrEmpty(templateConfigProps))
        {
            retVal = baseConfig;
        }
        else
        {
            // Mutable, ordered copy of the template settings...
            final Map<String, String> mutableProps = new LinkedHashMap<>(templateConfigProps);
            
            // NOTE: the normal meta-data properties of the base configuration are
            // copied into the mutable collection...
            SpecialConfigurationProperty.copyNormalMetaDataProperties(baseConfig, mutableProps);
            
            retVal =
                new Configuration_(
                    baseConfig.getName(),
                    mutableProps,
                    baseConfig.getPath());
        }
        
        return retVal;
    }
    
    private final Map<String, String> templateSettings;
    
    public ConfigFile(final Configuration config)
    {
        super(createConfigurationWithTemplateSettings(config));
        
        // Read from the original config, so the metadata properties added during construction are
        // not included.
        this.templateSettings = config.getTemplateSettings();
    }
    
    @Override
    public Map<String, String> getSettingValues()
    {
        return this.templateSettings;
    }
}
