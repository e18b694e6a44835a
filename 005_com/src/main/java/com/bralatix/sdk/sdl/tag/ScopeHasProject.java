/*
 * Condition tag that is true when ProjectTag finds a current project in the scope, through the
 * inherited null test.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;

public class ScopeHasProject extends ScopeHasCurrent<Project> {
	public ScopeHasProject(Configuration config) {
		super(config);
	}


	@Override
	protected final Project getCurrent(Scope scope) {
		return ProjectTag.getCurrentProject(scope);
	}

}
