package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * This returns true if the plugin by the provided name exists. If the plugin exists when requested, it will be set
 * on the scope as the current plugin.
 *
 */
public class ConfigPlugin extends BooleanScopeTag {

	public static final String ATTR_NAME = "name";

	public ConfigPlugin(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope scope) {
		Plugin plugin = null;
		String name = getAttributeValue(ATTR_NAME, scope, null);
		// Without a name no lookup happens and the tag is false.
		if(name != null) {
			plugin = ServerConfiguration.getInstance().getPluginFactory().getPlugin(name);
		}
		if(plugin != null) {
			// The current plugin is set only on a hit, so a miss leaves any previous current
			// plugin in the scope.
			scope.setCurrent(Plugin.class, plugin);
		}
		return plugin != null;
	}
}
