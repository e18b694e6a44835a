/*
 * Fills the inherited project select with the projects from the set's getIsMember view.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

public final class SelectProjectIsMember extends SelectProject {
    public SelectProjectIsMember(Configuration config) {
		super(config);
	}

    public final ProjectIterator getProjectIterator(Scope scope, ProjectSet allprojects) {
        return allprojects.getIsMember();
    }
    
}
