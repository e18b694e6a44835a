/*
 * Supplies the projects set.getIncludeInDigest returns to the ProjectsTag loop, which sets each as
 * the current project in a child scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

public final class ProjectsDigest extends ProjectsTag {
	public ProjectsDigest(Configuration config) {
		super(config);
	}

	
	public final ProjectIterator getProjectIterator(Scope scope, ProjectSet set) {
		return set.getIncludeInDigest();		
	}
}
