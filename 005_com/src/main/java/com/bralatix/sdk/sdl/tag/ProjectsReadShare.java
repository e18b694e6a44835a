/*
 * Supplies set.getCanReadShare's projects to the ProjectsTag loop, which evaluates the nested tags
 * once per project with it set as current.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

public final class ProjectsReadShare extends ProjectsTag {
	public ProjectsReadShare(Configuration config) {
		super(config);
	}

	
	public final ProjectIterator getProjectIterator(Scope scope, ProjectSet set) {
		return set.getCanReadShare();
	}
		
}
