/*
 * Evaluates as true when the current project reports itself read-only. The lookup runs inside the
 * error-handling helper, with false as its default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Project_ReadOnly extends BooleanTag {
	public Project_ReadOnly(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentProject().isReadOnly(), false);
	}
}
