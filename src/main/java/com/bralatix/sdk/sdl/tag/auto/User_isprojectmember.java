package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 *  <p>
 *  Returns whether the user is a member of the current project
 */
public final class User_isprojectmember extends BooleanTag {

	public User_isprojectmember(Configuration conf) {
		super(conf);
	}

	public final boolean isTrue(Scope scope) {
		// Membership is checked against the scope's current project, so the same user can give
		// different answers per project.
		ExceptionThrower<Boolean> t = () -> scope.getCurrentUser().isProjectMember(scope.getContext(), scope.getCurrentProject());
		// A failed membership check counts as not a member.
		return isTrueWithDefaultErrorHandling(scope, t, false);
	}
}
