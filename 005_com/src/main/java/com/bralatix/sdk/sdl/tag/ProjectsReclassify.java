/*
 * Supplies the projects set.getCanReclassify returns to the ProjectsTag loop; an active value
 * other than 1 or -1 leaves them all in.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

public final class ProjectsReclassify extends ProjectsTag {
	public ProjectsReclassify(Configuration config) {
		super(config);
	}

	
	public final ProjectIterator getProjectIterator(Scope scope, ProjectSet set) {
		return set.getCanReclassify();
	}
	
}
