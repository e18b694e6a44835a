package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * A project selection form element tag that populates the options with all of the Projects that can perform naming operations.
 */
public final class SelectProjectNamingOperations extends SelectProject {
	public SelectProjectNamingOperations(Configuration config) {
		super(config);
	}

	
    /**
     * The list is whatever the project set reports as able to perform naming operations.
     */
    public final ProjectIterator getProjectIterator(Scope scope, ProjectSet allprojects) {
        return allprojects.getCanPerformNamingOperations();
    }
    
}
