/*
 * Fills the inherited project select with the projects the set reports as readable.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

public final class SelectProjectRead extends SelectProject {
    public SelectProjectRead(Configuration config) {
		super(config);
	}

    public final ProjectIterator getProjectIterator(Scope scope, ProjectSet allprojects) {
        return allprojects.getCanRead();
    }
    
}
