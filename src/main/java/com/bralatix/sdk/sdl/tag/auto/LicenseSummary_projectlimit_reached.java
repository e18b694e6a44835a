package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 * This file is auto-generated do not modify the file directly.
 * </p>
 */
public final class LicenseSummary_projectlimit_reached extends BooleanTag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public LicenseSummary_projectlimit_reached(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isTrue(Scope scope){
		// The summary is fetched inside the lambda, so errors in the chain reach the helper's
		// default handling. false is the fallback passed for that case, never true.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().getLicenseSummary(scope.getContext()).projectLimitReached(), false);
	}
}
