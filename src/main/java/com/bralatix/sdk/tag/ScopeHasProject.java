package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

/** Tag that tests whether the current scope has a project. */
public final class ScopeHasProject extends ScopeHasCurrent<Project> {
	
	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public ScopeHasProject(Configuration config) {
		super(config);
	}
	
	@Override
	protected final Project getCurrent(Scope scope) {
		// The tag tests only the scope's own current project, with no journal request fallback.
		return scope.getCurrentProject();
	}
 }
