/*
 * Reports, as a BooleanTag, whether the Difference in scope is an addition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.Difference;

/**
 * Does the difference represent the addition of a value?
 */
public final class Difference_Added
extends BooleanTag {

	public Difference_Added(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final boolean isTrue(Scope aScope) {
		// A scope without a current Difference fails inside the supplier, and false is the default
		// handed to the helper with it.
		return isTrueWithDefaultErrorHandling(aScope, () -> {
			return aScope.getCurrent(Difference.class).isAdded();
		}, false);
	}

}
