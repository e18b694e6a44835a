/*
 * Boolean scope tag that is true when the server returns an HTML message saying the license type
 * disallows plugins. When it is true, it also stores that message in the scope for later use.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Define a Scope flag as to whether the current Traction license type disallows 
 * plugins.
 */
public final class LicenseTypeDisallowedPlugins extends BooleanScopeTag {
	public LicenseTypeDisallowedPlugins(Configuration config) {
		super(config);
	}

	
	private static final String VAR_LICENSE_TYPE_DISALLOWED_PLUGINS_MESSAGE = "license.type.disallowedplugins.message";

	@Override
	public final boolean isTrue(final Scope scope) {
		String message = this.getMessage(scope);
		// A null message means plugins are not disallowed, and the scope variable is written only
		// on the true branch.
		if (message == null) {
			return false;
		} else {
			scope.setVariable(VAR_LICENSE_TYPE_DISALLOWED_PLUGINS_MESSAGE, message);
			return true;
		}
	}
	
	private final String getMessage(final Scope scope) {
		return scope.getContext().getServer().getPluginsDisallowedByLicenseTypeMessageHtml(scope.getContext());
	}
}
