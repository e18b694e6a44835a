/*
 * Evaluates as true when the current project has draft publishing enabled. The lookup runs inside
 * the error-handling helper, which is given false as its default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Project_DraftPublishEnabled extends BooleanTag {
	public Project_DraftPublishEnabled(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentProject().isDraftPublishEnabled(), false);
	}
}
