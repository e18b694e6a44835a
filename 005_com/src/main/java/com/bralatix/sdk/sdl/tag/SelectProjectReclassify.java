package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

public final class SelectProjectReclassify extends SelectProject {
    public SelectProjectReclassify() {
	}

    /**
     * The options are the projects the current user can reclassify into.
     */
    public final ProjectIterator getProjectIterator(Scope scope, ProjectSet allprojects) {
        return allprojects.getCanReclassify();
    }
    
}
