package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <faq-answer>return true if the principal can erase in the given project</faq-answer>
 * 
 * @semantic <Assertion>(Erase)
 */
final public class ProjectPermissions_Erase extends BooleanTag {
	
	public ProjectPermissions_Erase(Configuration configuration) {
		super(configuration);
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		// Reads the erase permission; any failure resolving the permissions is reported as false
		// through the default error handling.
		return isTrueWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(ProjectPermissions.class).canErase(),
		        false);
	}
}
