package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Auto-generated: Disallowed Plugins Message HTML
 * 
 * Disallowed Plugins Message HTML
 * 
 * @see LicenseRules_allowsall
 * @see LicenseSummary_expired_messagehtml
 * @see LicenseRules_allowsany
 * @see LicenseSummary_plugins_disallowed
 * @see LicenseRules_allows
 * @see LicenseSummary_maintenance_expired_messagehtml
 * @see LicenseSummary_maintenance_expired
 * @see LicenseSummary_expired
 * @see LicenseSummary_plugins_unlicensed
 */
public final class LicenseSummary_plugins_disallowed_messagehtml extends Tag {

	public LicenseSummary_plugins_disallowed_messagehtml(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Writes the disallowed-plugins message as HTML from the license summary for this context. An
	 * empty message writes nothing.
	 */
	public final void eval(Scope scope, PrintWriter response) {

		writeNonEmptyWithDefaultErrorHandling(scope, response, () -> 

			scope.getContext().getServer().getLicenseSummary(scope.getContext())
				.getPluginsDisallowedMessageHtml()
			);

	}

}
