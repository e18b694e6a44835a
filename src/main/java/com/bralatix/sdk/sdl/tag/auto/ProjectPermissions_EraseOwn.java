package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <faq-answer>return true if the principal can erase their own entries in the given project</faq-answer>
 * 
 * @semantic <Assertion>(Erase Own)
 */
final public class ProjectPermissions_EraseOwn extends BooleanTag {
	
	public ProjectPermissions_EraseOwn(Configuration configuration) {
		super(configuration);
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		// This is the own-entries erase check, separate from canErase; false on error means a
		// failed lookup reads as denied.
		return isTrueWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(ProjectPermissions.class).canEraseOwn(),
		        false);
	}
}
