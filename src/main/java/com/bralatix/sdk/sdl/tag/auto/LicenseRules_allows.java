package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Auto-generated: Check if License Allows a Component
 * 
 * Check if License Allows a Component
 * 
 * @see LicenseSummary_plugins_disallowed_messagehtml
 * @see LicenseRules_allowsall
 * @see LicenseSummary_expired_messagehtml
 * @see LicenseRules_allowsany
 * @see LicenseSummary_plugins_disallowed
 * @see LicenseSummary_maintenance_expired_messagehtml
 * @see LicenseSummary_maintenance_expired
 * @see LicenseSummary_expired
 * @see LicenseSummary_plugins_unlicensed
 */
public final class LicenseRules_allows extends BooleanTag {

	public LicenseRules_allows(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Checks the single component named by the "component" attribute. The name is passed as null
	 * when the attribute is missing, and any error yields false.
	 */
	public final boolean isTrue(Scope scope) {

		return isTrueWithDefaultErrorHandling(scope, () -> 

			scope.getContext().getServer().getLicenseRules()
				.componentLicensed(getAttributeValue("component", scope, null))

		, false);

	}

}
