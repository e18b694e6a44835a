/*
 * Evaluates a boolean tag to true only when the plugin current in the scope reports itself
 * licensed.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.config.tag.PluginTag;

public final class LicenseAllowsPlugin extends BooleanTag {
    public LicenseAllowsPlugin(Configuration config) {
        super(config);
    }


    @Override
    public final boolean isTrue(final Scope scope) {
        // A missing current plugin is reported as unlicensed, and a warning is logged.
        Plugin plugin = scope.getCurrent(Plugin.class);
        if (plugin != null) {
        	// The licence decision belongs to the plugin itself.
        	return plugin.isLicensed(); 
        } else {
        	logMissingObjectWarning(scope, Plugin.class, "Plugin license test could not be performed");
        	return false;
        }
    }
}
