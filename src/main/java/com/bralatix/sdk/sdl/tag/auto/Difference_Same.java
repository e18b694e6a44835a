/*
 * Reports, as a BooleanTag, whether the Difference in scope means no change.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.Difference;

/**
 * Does the difference represent no change?
 */
public final class Difference_Same
extends BooleanTag {

	public Difference_Same(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final boolean isTrue(Scope aScope) {
		// The lookup runs inside the supplier, and false is handed to the helper as the default.
		return isTrueWithDefaultErrorHandling(aScope, () -> {
			return aScope.getCurrent(Difference.class).isSame();
		}, false);
	}

}
