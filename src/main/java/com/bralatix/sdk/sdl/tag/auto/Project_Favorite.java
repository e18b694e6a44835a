/*
 * Evaluates as true when the current project is a favorite for the scope's context. The lookup
 * runs inside the error-handling helper, with false as its default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Project_Favorite extends BooleanTag {
	public Project_Favorite(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentProject().isFavorite(scope.getContext()), false);
	}
}
