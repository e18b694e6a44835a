/*
 * Boolean tag that is true when the project behind the current operation's target id reports
 * itself active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class PageNameOperation_TargetId_Project_Active extends BooleanTag {
	public PageNameOperation_TargetId_Project_Active (Configuration config) {
		super(config) ;
	}
	/**
	 * false is passed as the helper's default argument, and the three-hop chain runs inside the
	 * lambda.
	 */
	public final boolean isTrue (final Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getTargetId().getProject().isActive(), false);
	}
}
