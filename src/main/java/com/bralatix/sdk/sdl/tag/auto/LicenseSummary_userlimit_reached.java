package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 * This file is auto-generated do not modify the file directly.
 * </p>
 */
public final class LicenseSummary_userlimit_reached extends BooleanTag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public LicenseSummary_userlimit_reached(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isTrue(Scope scope){
		// The summary lookup is deferred into the lambda given to the helper. false is passed as
		// the fallback, so a failure can read as the limit not reached.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().getLicenseSummary(scope.getContext()).userAccountLimitReached(), false);
	}
}
