package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Auto-generated: Is the License Maintenance Expired
 * 
 * Is the License Maintenance Expired
 * 
 * @see LicenseSummary_plugins_disallowed_messagehtml
 * @see LicenseRules_allowsall
 * @see LicenseSummary_expired_messagehtml
 * @see LicenseRules_allowsany
 * @see LicenseSummary_plugins_disallowed
 * @see LicenseRules_allows
 * @see LicenseSummary_maintenance_expired_messagehtml
 * @see LicenseSummary_expired
 * @see LicenseSummary_plugins_unlicensed
 */
public final class LicenseSummary_maintenance_expired extends BooleanTag {

	public LicenseSummary_maintenance_expired(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Reports whether license maintenance has expired for this context. If the check throws, the
	 * result is false.
	 */
	public final boolean isTrue(Scope scope) {

		return isTrueWithDefaultErrorHandling(scope, () -> 

			scope.getContext().getServer().getLicenseSummary(scope.getContext()).isMaintenanceExpired()

		, false);

	}

}
