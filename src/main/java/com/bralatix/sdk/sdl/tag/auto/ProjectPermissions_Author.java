/*
 * Boolean tag that asks the scope's current ProjectPermissions whether authoring is allowed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <faq-answer>return true if the principal can author in the project</faq-answer>
 */
final public class ProjectPermissions_Author extends BooleanTag {
	
	public ProjectPermissions_Author(Configuration configuration) {
		super(configuration);
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		// Deferred through a lambda, with false supplied to the helper as the default answer.
		return isTrueWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(ProjectPermissions.class).canAuthor(),
		        false);
	}
}
