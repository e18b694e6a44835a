/*
 * Exposes whether the current entry is a multi-reclassification, as a boolean tag for SDL
 * conditions.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Description of the SDL Tag "entry.multireclassification".
 * 
 */

public final class Entry_MultiReclassification extends BooleanTag {

	public Entry_MultiReclassification(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// The lambda runs only when the helper invokes it, so failures arise within that call.
		return isTrueWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().isMultiReclassification(),
				false);
	}

}
