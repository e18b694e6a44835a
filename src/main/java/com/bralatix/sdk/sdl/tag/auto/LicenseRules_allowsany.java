package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Auto-generated: Licensed For Any Components
 * 
 * Test if licensed for any of the listed components
 * 
 * @see LicenseSummary_plugins_disallowed_messagehtml
 * @see LicenseRules_allows
 * @see LicenseSummary_expired_messagehtml
 * @see LicenseRules_allowsall
 * @see LicenseSummary_plugins_disallowed
 * @see LicenseSummary_maintenance_expired_messagehtml
 * @see LicenseSummary_maintenance_expired
 * @see LicenseSummary_expired
 * @see LicenseSummary_plugins_unlicensed
 */
public final class LicenseRules_allowsany extends BooleanTag {

	public LicenseRules_allowsany(Configuration configuration) {
		super(configuration);
	}


	/**
	 * True when at least one component in the "components" attribute is licensed. A new stream is
	 * built for each iterator request. Errors yield false.
	 */
	public final boolean isTrue(Scope scope) {

		return isTrueWithDefaultErrorHandling(scope, () -> 

			scope.getContext().getServer().getLicenseRules()
				.componentsLicensedAny(() -> attributeValueToStream("components", scope, null)
					.iterator())

		, false);

	}

}
