/*
 * Boolean tag that is true when the project behind the current operation's target reports itself
 * active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class PageNameOperation_Target_Project_Active extends BooleanTag {
	public PageNameOperation_Target_Project_Active (Configuration config) {
		super(config) ;
	}
	/**
	 * false is the default argument, and target and project are dereferenced inside the lambda.
	 */
	public final boolean isTrue (final Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getTarget().getProject().isActive(), false);
	}
}
