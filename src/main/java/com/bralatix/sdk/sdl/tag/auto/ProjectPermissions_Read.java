package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <faq-answer>return true if the principal can read in the given project</faq-answer>
 * 
 * @semantic <Assertion>(Read)
 */
final public class ProjectPermissions_Read extends BooleanTag {
	
	public ProjectPermissions_Read(Configuration configuration) {
		super(configuration);
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		// Reads the read permission from the current permissions; false on error means a failed
		// lookup reads as denied.
		return isTrueWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(ProjectPermissions.class).canRead(),
		        false);
	}
}
