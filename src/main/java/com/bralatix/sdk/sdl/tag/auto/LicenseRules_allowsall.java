package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Auto-generated: Licensed For Components
 * 
 * Test if licensed for the components listed
 * 
 * @see LicenseSummary_plugins_disallowed_messagehtml
 * @see LicenseRules_allows
 * @see LicenseSummary_expired_messagehtml
 * @see LicenseRules_allowsany
 * @see LicenseSummary_plugins_disallowed
 * @see LicenseSummary_maintenance_expired_messagehtml
 * @see LicenseSummary_maintenance_expired
 * @see LicenseSummary_expired
 * @see LicenseSummary_plugins_unlicensed
 */
public final class LicenseRules_allowsall extends BooleanTag {

	public LicenseRules_allowsall(Configuration configuration) {
		super(configuration);
	}


	/**
	 * True when every component in the "components" attribute is licensed. The supplier builds a
	 * new stream each time an iterator is requested, so the list can be walked again. Errors yield
	 * false.
	 */
	public final boolean isTrue(Scope scope) {

		return isTrueWithDefaultErrorHandling(scope, () -> 

			scope.getContext().getServer().getLicenseRules()
				.componentsLicensedAll(() -> attributeValueToStream("components", scope, null)
					.iterator())

		, false);

	}

}
