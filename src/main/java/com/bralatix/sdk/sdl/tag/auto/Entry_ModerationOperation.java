/*
 * Exposes whether the current entry is a moderation operation, as a boolean tag for SDL
 * conditions.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Description of the SDL Tag "entry.moderationoperation".
 * 
 */

public final class Entry_ModerationOperation extends BooleanTag {

	public Entry_ModerationOperation(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// Reading through a lambda keeps any exception from getCurrentEntry inside the helper's
		// call.
		return isTrueWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().isModerationOperation(),
				false);
	}

}
