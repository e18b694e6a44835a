/*
 * Reports whether the current entry is marked as mine, as a boolean SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Description of the SDL Tag "entry.mine".
 * 
 */

public final class Entry_Mine extends BooleanTag {

	public Entry_Mine(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// The read is deferred into a lambda and handed to the inherited helper along with false.
		return isTrueWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().isMine(),
				false);
	}

}
