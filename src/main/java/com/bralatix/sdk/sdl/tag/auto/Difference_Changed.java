/*
 * Reports, as a BooleanTag, whether the Difference in scope is a change.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.Difference;

/**
 * Does the difference represent a change?
 */
public final class Difference_Changed
extends BooleanTag {

	public Difference_Changed(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final boolean isTrue(Scope aScope) {
		// The Difference lookup runs inside the supplier, and false is the default given to the
		// helper with it.
		return isTrueWithDefaultErrorHandling(aScope, () -> {
			return aScope.getCurrent(Difference.class).isChanged();
		}, false);
	}

}
