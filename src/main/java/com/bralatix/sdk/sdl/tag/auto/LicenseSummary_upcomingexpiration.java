package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 * This file is auto-generated do not modify the file directly.
 * </p>
 */
public final class LicenseSummary_upcomingexpiration extends BooleanTag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public LicenseSummary_upcomingexpiration(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isTrue(Scope scope){
		// The lambda puts the expiration check behind the helper's default handling. false is
		// passed as the fallback, so a failed lookup can read as no upcoming expiration.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().getLicenseSummary(scope.getContext()).hasUpcomingExpiration(), false);
	}
}
