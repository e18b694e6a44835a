/*
 * Reports whether the project of the current entry's next-version id is active, as a boolean SDL
 * tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Description of the SDL Tag "entry.nextversionid.project.active".
 * 
 */

public final class Entry_NextVersionId_Project_Active extends BooleanTag {

	public Entry_NextVersionId_Project_Active(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// The three-step chain is evaluated only when the helper invokes the lambda, with false
		// passed alongside.
		return isTrueWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().getNextVersionId().getProject().isActive(),
				false);
	}

}
