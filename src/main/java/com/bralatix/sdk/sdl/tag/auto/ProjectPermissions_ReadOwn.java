/*
 * Answers a boolean template tag with the current ProjectPermissions' canReadOwn result. The
 * lookup runs inside BooleanTag's error-handling helper, which is given false as its default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class ProjectPermissions_ReadOwn extends BooleanTag {
	public ProjectPermissions_ReadOwn(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(ProjectPermissions.class).canReadOwn(), false);
	}
}
