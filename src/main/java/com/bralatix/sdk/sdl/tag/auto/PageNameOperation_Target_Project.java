/*
 * Project tag whose project is the one reached through the current operation's target; the rest of
 * its behaviour comes from AbstractProjectTag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class PageNameOperation_Target_Project extends AbstractProjectTag {
	public PageNameOperation_Target_Project (Configuration config) {
		super(config) ;
	}
	/**
	 * Overrides getProject from the base class, passing null as the fallback argument alongside
	 * the lambda.
	 */
	protected final Project getProject (final Scope scope) {
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getTarget().getProject(), null);
	}
}
