package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * Gives the list of inactive projects in the system.
 */
public final class ProjectsInactive extends ProjectsTag {
	public ProjectsInactive(Configuration config) {
		super(config);
	}


	public final ProjectIterator getProjectIterator(Scope scope, ProjectSet set) {
		// Lists inactive projects; an active=1 attribute would filter them all out.
		return set.getInactive();
	}

}
