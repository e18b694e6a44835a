/*
 * Gives AbstractUserSetTag the current project's members for the scope's context. The members are
 * fetched through the error-handling helper, with null passed as its default value.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserSetTag;

public final class Project_Members extends AbstractUserSetTag {
	public Project_Members(Configuration config) {
		super(config);
	}

	@Override
	protected UserSet getUserSet(Scope scope) {
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentProject().getMembers(scope.getContext()), null);
	}
}
