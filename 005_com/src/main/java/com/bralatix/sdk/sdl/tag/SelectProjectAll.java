/*
 * Feeds SelectProject every project from the journal's project set, so its options and the check
 * on the selected project both cover the whole set.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * <code>&lt;t:select.projectall&gt;</code>
 * selects a project from all projects.
 */
public final class SelectProjectAll extends SelectProject {
	public SelectProjectAll(Configuration config) {
		super(config);
	}


    public final ProjectIterator getProjectIterator(Scope scope,
						    ProjectSet set) {
	return set.getAll();
    }
}
