/*
 * Hands the journal's active projects to SelectProject, which uses this iterator both to write the
 * options and to check that an explicitly selected project appears in the list.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * <code>&lt;t:select.projectactive&gt;</code>
 * selects a project from active projects.
 */
public final class SelectProjectActive extends SelectProject {
	public SelectProjectActive(Configuration config) {
		super(config);
	}


    public final ProjectIterator getProjectIterator(Scope scope,
						    ProjectSet set) {
	return set.getActive();
    }
}
