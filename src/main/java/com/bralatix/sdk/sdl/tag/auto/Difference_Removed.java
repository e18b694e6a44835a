/*
 * Reports, as a BooleanTag, whether the Difference in scope is a removal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.Difference;

/**
 * Does the difference represent removal of a value?
 */
public final class Difference_Removed
extends BooleanTag {

	public Difference_Removed(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final boolean isTrue(Scope aScope) {
		// The lookup runs inside the supplier, and false is the default handed to the helper with
		// it.
		return isTrueWithDefaultErrorHandling(aScope, () -> {
			return aScope.getCurrent(Difference.class).isRemoved();
		}, false);
	}

}
