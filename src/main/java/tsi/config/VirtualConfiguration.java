/*
 * Holds a configuration that exists only in memory, with an empty file path and properties
 * supplied by the caller. Template settings are stored as an immutable copy and handed out as a
 * new copy, or as null when none were given.
 */
package tsi.config;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public final class VirtualConfiguration extends Configuration_ {
    private final Map<String,String> templateSettingProps;
    
    /**
     * The display name goes in under "display_name" before otherProps are merged, so an otherProps
     * entry with that key replaces it; template settings are left null.
     */
    public static final VirtualConfiguration createInstance(String name, String displayName, Map<String,String> otherProps) {
        Map<String,String> configProps = new HashMap<>();
        if(displayName != null) {
            configProps.put("display_name", displayName);
        }
        if(otherProps != null) {
            configProps.putAll(otherProps);
        }
        return new VirtualConfiguration(
                name,
                "",
                configProps,
                null
        );
    }
    
    /**
     * Null stays null; ImmutableMap.copyOf throws NullPointerException if any key or value is
     * null.
     */
    private static final Map<String,String> getCopy(Map<String,String> templateSettingsProps) {
        if(templateSettingsProps == null){
            return null;
        } else {
            return ImmutableMap.copyOf(templateSettingsProps);
        }
    }
    
    /**
     * Copies the base state under the new name and takes its own copy of the source's template
     * settings.
     */
    public VirtualConfiguration( VirtualConfiguration source, String newName ){
        super(source, newName);
        templateSettingProps = getCopy(source.templateSettingProps);
    }
    
    public VirtualConfiguration(
        String name,
        String filepath,
        Map<String, String> configProps,
        Map<String,String> templateSettingProps
    ){
        super(name, configProps, filepath);
        this.templateSettingProps = getCopy(templateSettingProps);
    }

    @Override
    public final Map<String,String> getTemplateSettings(){
        return getCopy(templateSettingProps);
    }
}
