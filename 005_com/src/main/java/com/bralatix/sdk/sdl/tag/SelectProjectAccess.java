/*
 * Gives SelectProject the active projects of the journal's project set, the same iterator
 * SelectProjectActive returns. The inherited eval writes these as options and adds the blank, all
 * and current-project handling.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * <code>&lt;t:select.projectaccess&gt;</code>
 * selects a project from the active projects.
 */
public final class SelectProjectAccess extends SelectProject {
	public SelectProjectAccess(Configuration config) {
		super(config);
	}


    public final ProjectIterator getProjectIterator(Scope scope,
						    ProjectSet set) {
	return set.getActive();
    }
}
