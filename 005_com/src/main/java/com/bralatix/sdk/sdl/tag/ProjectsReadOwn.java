/*
 * Supplies the projects set.getCanReadOwn returns to the ProjectsTag loop, which sets each one as
 * the current project for nested tags.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

public final class ProjectsReadOwn extends ProjectsTag {
	public ProjectsReadOwn(Configuration config) {
		super(config);
	}

	
	public final ProjectIterator getProjectIterator(Scope scope, ProjectSet set) {
		return set.getCanReadOwn();
	}
			
}
