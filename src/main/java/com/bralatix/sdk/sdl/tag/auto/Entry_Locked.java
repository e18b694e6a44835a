/*
 * Exposes the current entry's locked flag as a boolean SDL tag, for use through the BooleanTag
 * contract.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Description of the SDL Tag "entry.locked".
 * 
 */

public final class Entry_Locked extends BooleanTag {

	public Entry_Locked(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// The read sits in a lambda, so it runs only when the helper invokes it.
		return isTrueWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().isLocked(),
				false);
	}

}
