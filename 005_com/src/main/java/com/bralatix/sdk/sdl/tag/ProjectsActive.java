/*
 * Supplies the active projects of the journal's project set to ProjectsTag.eval, which makes each
 * one the current project while its children run.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * Gives the list of active projects.
 */
public final class ProjectsActive extends ProjectsTag {
	public ProjectsActive(Configuration config) {
		super(config);
	}


	public final ProjectIterator getProjectIterator(Scope scope, ProjectSet set) {
		return set.getActive();
	}

}
