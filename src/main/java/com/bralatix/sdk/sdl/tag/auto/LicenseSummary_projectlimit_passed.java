package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 * This file is auto-generated do not modify the file directly.
 * </p>
 */
public final class LicenseSummary_projectlimit_passed extends BooleanTag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public LicenseSummary_projectlimit_passed(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isTrue(Scope scope){
		// Each evaluation fetches the license summary again through the context. false is passed
		// as the fallback value, so a failed lookup can make the tag read false rather than true.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().getLicenseSummary(scope.getContext()).projectLimitPassed(), false);
	}
}
