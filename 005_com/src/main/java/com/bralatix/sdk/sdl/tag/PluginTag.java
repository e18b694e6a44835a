package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Sets attributes about the current plugin.
 * 
 * @sdl.tag name="Plugin"
 */
public class PluginTag extends BooleanScopeTag
{
    public PluginTag(Configuration config)
    {
        super(config);
    }

    /** Attribute: <code>name</code>; required; the name of the plugin for which to load attributes */
    public static final String ATTR_PLUGIN_NAME = "name";
    
    /** Attribute: <code>requireenabled</code>; boolean value; default <code>false</code>. The plugin is set as current only if enabled. */
    public static final String ATTR_REQUIRE_ENABLED = "requireenabled";

    /** The name of the scope variable used to set the current <code>Plugin</code>. */
    private static final String VAR_CURRENT_PLUGIN = "current.Plugin";

    /**
     * Returns null when no plugin has been set in this scope or its parents.
     */
    public static final Plugin getCurrentPlugin(final Scope scope)
    {
        return (Plugin) scope.getVariable(VAR_CURRENT_PLUGIN, Plugin.class);
    }
    
    public static final void setCurrentPlugin(Scope scope, Plugin plugin)
    {
        scope.setVariable(VAR_CURRENT_PLUGIN, plugin);
    }
    
    public boolean isTrue(Scope scope)
    {
        Plugin plugin = null;
        
        // Attempt to find the plugin by name
        String pluginName = getAttributeValue(ATTR_PLUGIN_NAME, scope, null);
        // A blank name is treated like a missing one, so the tag evaluates false.
        if (pluginName != null && !"".equals(pluginName.trim()))
        {
            plugin = Plugin.getInstance(pluginName);
            // Validation reads requireenabled from the calling tag, so each caller supplies its
            // own attribute.
            if (plugin != null && !validatePlugin(this, plugin, scope))
            {
                plugin = null;
            }
        }
        
        if (plugin != null)
        {
            // The plugin is only set as current when it passes validation.
            setCurrentPlugin(scope, plugin);
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * This is true unless requireenabled is true and the plugin is disabled.
     */
    public static final boolean validatePlugin(Tag caller, Plugin plugin, Scope scope)
    {
        // Check whether plugin may be loaded
        return !NativeTypeConversion.stringToBoolean(caller.getAttributeValue(ATTR_REQUIRE_ENABLED, scope, null), false) || plugin.isEnabled();        
    }
}
