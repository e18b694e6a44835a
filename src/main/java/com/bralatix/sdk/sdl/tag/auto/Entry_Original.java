/*
 * Exposes whether the current entry is an original, as a boolean SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Description of the SDL Tag "entry.original".
 * 
 */

public final class Entry_Original extends BooleanTag {

	public Entry_Original(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// The lambda defers isOriginal until the helper invokes it, and false is passed alongside.
		return isTrueWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().isOriginal(),
				false);
	}

}
