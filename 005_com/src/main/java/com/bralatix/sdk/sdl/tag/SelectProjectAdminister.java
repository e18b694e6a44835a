/*
 * Limits the inherited SelectProject list to projects the journal's project set reports as
 * administrable, so a selected project outside that set is dropped unless forcecurrent is set.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * <code>&lt;t:select.projectadminister&gt;</code>
 * selects a project from administrable projects.
 */
public final class SelectProjectAdminister extends SelectProject {
	public SelectProjectAdminister(Configuration config) {
		super(config);
	}


    public final ProjectIterator getProjectIterator(Scope scope,
						    ProjectSet set) {
	return set.getCanAdminister();
    }
}
