/*
 * Loops over the projects set.getCanPostComment returns for the project of the current entry's
 * TractionId; with no current entry the null iterator makes ProjectsTag.eval output nothing.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

public final class ProjectsComment extends ProjectsTag {
	public ProjectsComment(Configuration config) {
		super(config);
	}

	
	public final ProjectIterator getProjectIterator(Scope scope, ProjectSet set) {
    Entry e = scope.getCurrentEntry();
		return e != null ? set.getCanPostComment(e.getTractionId().getProject()) : null;
	}
	
}
