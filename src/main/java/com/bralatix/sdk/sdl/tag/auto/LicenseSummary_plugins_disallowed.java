package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Auto-generated: Are any plugins disallowed
 * 
 * Are any plugins disallowed
 * 
 * @see LicenseSummary_plugins_disallowed_messagehtml
 * @see LicenseRules_allowsall
 * @see LicenseSummary_expired_messagehtml
 * @see LicenseRules_allowsany
 * @see LicenseRules_allows
 * @see LicenseSummary_maintenance_expired_messagehtml
 * @see LicenseSummary_maintenance_expired
 * @see LicenseSummary_expired
 * @see LicenseSummary_plugins_unlicensed
 */
public final class LicenseSummary_plugins_disallowed extends BooleanTag {

	public LicenseSummary_plugins_disallowed(Configuration configuration) {
		super(configuration);
	}


	/**
	 * True when the context's license summary has disallowed plugins. Any error during the check
	 * yields false.
	 */
	public final boolean isTrue(Scope scope) {

		return isTrueWithDefaultErrorHandling(scope, () -> 

			scope.getContext().getServer().getLicenseSummary(scope.getContext()).hasPluginsDisallowed()

		, false);

	}

}
