/*
 * Loops over the journal's active projects; ProjectsTag.eval sets each as the current project for
 * nested tags, filtered further by the active attribute.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;

public final class ProjectsAccess extends ProjectsTag {
    public ProjectsAccess(Configuration config) {
        super(config);
    }


  public final ProjectIterator getProjectIterator(Scope scope, ProjectSet set) {
    return set.getActive();
  }

}
