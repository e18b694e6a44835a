package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 * This file is auto-generated do not modify the file directly.
 * </p>
 */
public final class LicenseSummary_projectlimit extends BooleanTag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public LicenseSummary_projectlimit(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isTrue(Scope scope){
		// The lambda defers the license summary lookup to the helper. The final false is the
		// fallback handed to it, so the tag can read false when evaluation fails.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().getLicenseSummary(scope.getContext()).hasLimitedProjects(), false);
	}
}
