package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <faq-answer>return true if the principal can edit in the given project</faq-answer>
 * 
 * @semantic <Assertion>(Edit)
 */
final public class ProjectPermissions_Edit extends BooleanTag {
	
	public ProjectPermissions_Edit(Configuration configuration) {
		super(configuration);
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		// Reads the edit permission from the scope's current permissions; false on error means a
		// failed lookup reads as denied.
		return isTrueWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(ProjectPermissions.class).canEdit(),
		        false);
	}
}
