/*
 * Boolean scope tag that is true when the server returns a maintenance-expiration HTML message for
 * the current context. When it is true, it also stores that message in the scope for later use.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Define a Scope flag as to whether the current Traction license has
 * expired related to maintenance agreement.
 */
public final class LicenseMaintenanceExpired extends BooleanScopeTag {
	public LicenseMaintenanceExpired(Configuration config) {
		super(config);
	}

	
	private static final String VAR_LICENSE_MAINTENANCE_EXPIRED_MESSAGE = "license.maintenance.expired.message";

	@Override
	public final boolean isTrue(final Scope scope) {
		String message = this.getMessage(scope);
		// A null message is taken as not expired, and the scope variable is written only on the
		// true branch.
		if (message == null) {
			return false;
		} else {
			scope.setVariable(VAR_LICENSE_MAINTENANCE_EXPIRED_MESSAGE, message);
			return true;
		}
	}
	
	private final String getMessage(final Scope scope) {
		return scope.getContext().getServer().getLicenseMaintenanceExpirationMessageHtml(scope.getContext());
	}
}
