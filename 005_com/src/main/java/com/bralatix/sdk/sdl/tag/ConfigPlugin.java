package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * A tag to test for the definition of a plugin by name.
 * 
 * <p>If successful, sets the Plugin reference into <em>current.Plugin</em> if the Plugin is installed in the container</p>
 * <p>If more detailed information about Plugins is needed, use {@link ConfigPlugins}.</p>
 * 
 */
public class ConfigPlugin extends BooleanScopeTag {
	public ConfigPlugin(Configuration config) {
		super(config);
	}


	/** The name of the plugin to retrieve */
	public static final String ATTR_NAME = "name";
	
	/** Returns true if a plugin with the given name is installed */
	@Override
	public boolean isTrue(Scope scope) {
		Plugin plugin = null;
		String name = getAttributeValue( ATTR_NAME, scope, null );
		// A missing name never looks a plugin up and gives false.
		if ( name != null ) {
			plugin = Plugin.getInstance(name);
		}
		if( plugin != null ) {
			// Set only on success, so a failed test leaves any earlier current.Plugin in place.
			scope.setVariable("current.Plugin", plugin);
		}
		return plugin != null;
	}

}
