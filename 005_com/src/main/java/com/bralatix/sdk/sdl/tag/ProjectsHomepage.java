/*
 * Supplies the projects set.getHomepage returns to the ProjectsTag loop, which sets each one as
 * current for nested tags in turn.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

public final class ProjectsHomepage extends ProjectsTag {
	public ProjectsHomepage(Configuration config) {
		super(config);
	}

	
	public final ProjectIterator getProjectIterator(Scope scope, ProjectSet set) {
		return set.getHomepage();
	}
		
}
