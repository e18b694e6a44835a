package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * <select:project-read-share>
 * <p>
 *
 * Create a &lt;select&gt; form element populated with all of the Projects
 * to which the current user can publish publishable items.
 * <p>
 *
 */
public final class SelectProjectReadShare extends SelectProject {
    public SelectProjectReadShare(Configuration config) {
		super(config);
	}

    /**
     * The options are the projects to which the current user can publish publishable items.
     */
    public final ProjectIterator getProjectIterator(Scope scope, ProjectSet allprojects) {
        return allprojects.getCanReadShare();
    }
    
}
