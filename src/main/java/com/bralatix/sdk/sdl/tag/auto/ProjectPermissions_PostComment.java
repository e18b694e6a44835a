package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <faq-answer>return true if the principal can post comments in the given project</faq-answer>
 * 
 * @semantic <Assertion>(Post Comment)
 */
final public class ProjectPermissions_PostComment extends BooleanTag {
	
	public ProjectPermissions_PostComment(Configuration configuration) {
		super(configuration);
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		// Reads the comment permission; false is returned whenever the permissions cannot be
		// resolved from the scope.
		return isTrueWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(ProjectPermissions.class).canPostComment(),
		        false);
	}
}
