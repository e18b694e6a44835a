package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <faq-answer>return true if the principal can create new labels</faq-answer>
 * 
 * @semantic <Assertion>(Create New Labels)
 */
final public class ProjectPermissions_CreateNewLabels extends BooleanTag {
	
	public ProjectPermissions_CreateNewLabels(Configuration configuration) {
		super(configuration);
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		// The false fallback means any failure resolving permissions from the scope reports that
		// new labels cannot be created.
		return isTrueWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(ProjectPermissions.class).canCreateNewLabels(),
		        false);
	}
}
