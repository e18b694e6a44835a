/*
 * Evaluates its body with the plugin named by the name attribute as the current Plugin in scope,
 * provided the plugin exists and passes validatePlugin. validatePlugin takes the tag as a
 * parameter, so the requireenabled and requirelicensed checks read that tag's attributes.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import org.apache.commons.lang3.StringUtils;

/**
 * Evaluates its body with the named plugin as current, if it exists and passes validation.
 */
public class PluginTag extends BooleanScopeTag {

    public static final String ATTR_PLUGIN_NAME = "name";
    
    public static final String ATTR_REQUIRE_ENABLED = "requireenabled";
    public static final String ATTR_REQUIRE_LICENSED = "requirelicensed";

    /**
     * Both checks default to off, so with neither attribute set any plugin passes; e.g.
     * requirelicensed="true" on an unlicensed plugin returns false even when it is enabled.
     */
    public static final boolean validatePlugin(Tag tag, Plugin plugin, Scope scope) {
        if (tag.getBooleanAttributeValue(ATTR_REQUIRE_ENABLED, scope, false)
            && !plugin.isEnabled()) {
            return false;
        }
        if (tag.getBooleanAttributeValue(ATTR_REQUIRE_LICENSED, scope, false)
            && !plugin.isLicensed()) {
            return false;
        }
        
        return true;
    }

    public PluginTag(Configuration config) {
        super(config);

    }
    
    @Override
    public final boolean isTrue(Scope scope) {
        String name = getAttributeValue(ATTR_PLUGIN_NAME, scope);
        // A blank or missing name, an unknown plugin or a failed check all return false with no
        // logging, unlike the ConfiguredElementTag subclasses.
        if ( StringUtils.isNotBlank(name) ) {
            Plugin plugin = ServerConfiguration.getInstance().getPluginFactory().getPlugin(name);
            if ( plugin != null
                 && validatePlugin(this, plugin, scope) ) {
                scope.setCurrent(Plugin.class, plugin);
                return true;
            }
        }
        
        return false;
    }

}
