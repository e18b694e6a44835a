package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class LicenseAllowsPlugin extends BooleanTag {

    @Override
    public final boolean isTrue(final Scope scope) {
        // A missing current plugin is reported as unlicensed, and a warning is logged.
        Plugin plugin = PluginTag.getCurrentPlugin(scope);
        if (plugin != null) {
        	return plugin.isLicensed(); 
        } else {
        	logMissingObjectWarning(scope, Plugin.class, "Plugin license test could not be performed");
        	return false;
        }
    }
}
