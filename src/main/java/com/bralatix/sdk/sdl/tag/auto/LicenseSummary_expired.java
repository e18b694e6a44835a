package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Auto-generated: Is the License Expired
 * 
 * Is the License Expired
 * 
 * @see LicenseSummary_plugins_disallowed_messagehtml
 * @see LicenseRules_allowsall
 * @see LicenseSummary_expired_messagehtml
 * @see LicenseRules_allowsany
 * @see LicenseSummary_plugins_disallowed
 * @see LicenseRules_allows
 * @see LicenseSummary_maintenance_expired_messagehtml
 * @see LicenseSummary_maintenance_expired
 * @see LicenseSummary_plugins_unlicensed
 */
public final class LicenseSummary_expired extends BooleanTag {

	public LicenseSummary_expired(Configuration configuration) {
		super(configuration);
	}


	/**
	 * The license summary is fetched for the scope's context. Any error during the check reports
	 * the license as not expired.
	 */
	public final boolean isTrue(Scope scope) {

		return isTrueWithDefaultErrorHandling(scope, () -> 

			scope.getContext().getServer().getLicenseSummary(scope.getContext()).isExpired()

		, false);

	}

}
