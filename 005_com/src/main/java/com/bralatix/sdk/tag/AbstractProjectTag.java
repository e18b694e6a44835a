/*
 * Conditional tag that is true when the subclass finds a project, which then becomes the scope's
 * current project; null yields false.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractProjectTag extends BooleanScopeTag {
	protected abstract Project getProject(Scope scope);

	@Override
	public final boolean isTrue(Scope scope) {
		Project result = getProject(scope);
		if (result != null) {
			scope.setCurrentProject(result);
			return true;
		} else {
			return false;
		}
	}
}
