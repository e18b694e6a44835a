/*
 * Supplies the project for the inherited project tag: getProject asks the scope's current user for
 * its status project, passing the scope's context, through the inherited object helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Produces the status project for a user.
 */
final public class User_StatusProject extends AbstractProjectTag {
	public User_StatusProject(Configuration c) {
		super(c);
	}

	protected final Project getProject(final Scope scope) {
		// null is the last argument passed to the helper, after the scope and the lookup lambda.
		return getObjectWithDefaultErrorHandling(scope, () -> {
			return scope.getCurrentUser().getStatusProject(scope.getContext());
		}, null);
	}
}
