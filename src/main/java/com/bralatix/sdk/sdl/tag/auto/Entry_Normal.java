/*
 * Exposes whether the current entry is normal, as a boolean SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Description of the SDL Tag "entry.normal".
 * 
 */

public final class Entry_Normal extends BooleanTag {

	public Entry_Normal(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// The read is wrapped in a lambda and handed, with false, to the inherited helper.
		return isTrueWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().isNormal(),
				false);
	}

}
