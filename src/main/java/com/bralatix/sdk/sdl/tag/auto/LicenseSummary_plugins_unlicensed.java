package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Auto-generated: Are any plugins not licensed
 * 
 * Are any plugins not licensed
 * 
 * @see LicenseSummary_plugins_disallowed_messagehtml
 * @see LicenseRules_allowsall
 * @see LicenseSummary_expired_messagehtml
 * @see LicenseRules_allowsany
 * @see LicenseSummary_plugins_disallowed
 * @see LicenseRules_allows
 * @see LicenseSummary_maintenance_expired_messagehtml
 * @see LicenseSummary_maintenance_expired
 * @see LicenseSummary_expired
 */
public final class LicenseSummary_plugins_unlicensed extends BooleanTag {

	public LicenseSummary_plugins_unlicensed(Configuration configuration) {
		super(configuration);
	}


	/**
	 * True when the context's license summary lists unlicensed plugins. Any error during the check
	 * yields false.
	 */
	public final boolean isTrue(Scope scope) {

		return isTrueWithDefaultErrorHandling(scope, () -> 

			scope.getContext().getServer().getLicenseSummary(scope.getContext()).hasUnlicensedPlugins()

		, false);

	}

}
