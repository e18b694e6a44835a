/*
 * Project tag whose project is the one reached through the current operation's target id;
 * everything else comes from AbstractProjectTag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class PageNameOperation_TargetId_Project extends AbstractProjectTag {
	public PageNameOperation_TargetId_Project (Configuration config) {
		super(config) ;
	}
	/**
	 * Overrides the base class's getProject; null is the fallback argument passed alongside the
	 * lambda.
	 */
	protected final Project getProject (final Scope scope) {
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getTargetId().getProject(), null);
	}
}
