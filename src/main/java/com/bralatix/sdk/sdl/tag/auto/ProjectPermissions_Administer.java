/*
 * Boolean tag that asks the scope's current ProjectPermissions whether administering is allowed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <faq-answer>return true if the principal can administer the project</faq-answer>
 * 
 * @semantic <Assertion>(Administer Permission)
 */
final public class ProjectPermissions_Administer extends BooleanTag {
	
	public ProjectPermissions_Administer(Configuration configuration) {
		super(configuration);
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		// Permissions are taken from the scope by type, not from a Principal, and false is handed
		// to the helper as the default.
		return isTrueWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(ProjectPermissions.class).canAdminister(),
		        false);
	}
}
