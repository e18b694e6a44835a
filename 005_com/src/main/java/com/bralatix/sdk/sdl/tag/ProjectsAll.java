/*
 * Hands every project from set.getAll to the ProjectsTag loop, where the active attribute can
 * still narrow it to active or inactive ones.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

public final class ProjectsAll extends ProjectsTag {
	public ProjectsAll(Configuration config) {
		super(config);
	}

	
	public final ProjectIterator getProjectIterator(Scope scope, ProjectSet set) {
		return set.getAll();
	}
	
}
