/*
 * Supplies the projects set.getCanAdminister returns to ProjectsTag.eval, which loops over them,
 * setting each as the current project for nested tags.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

public final class ProjectsAdminister extends ProjectsTag {
	public ProjectsAdminister(Configuration config) {
		super(config);
	}

	
	public final ProjectIterator getProjectIterator(Scope scope, ProjectSet set) {
		return set.getCanAdminister();
	}
		
}
