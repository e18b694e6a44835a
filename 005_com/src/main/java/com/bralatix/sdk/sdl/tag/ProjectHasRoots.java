package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true if the project in context has one or more roots associated
 * with it.
 */
public final class ProjectHasRoots extends BooleanTag {
    public ProjectHasRoots(Configuration config) {
        super(config);
    }


  /**
   * The project comes from the proj attribute when it names at least one project, and otherwise
   * from the journal request. A missing or invalid project counts as having no roots.
   */
  public final boolean isTrue(Scope scope) {
    Project project = ProjectRoots.getProject(this, scope);
    if (project != null && project.isValid()) {
      ProjectSettings settings = project.getSettings(scope.getContext());
      return settings.hasRoots();
    }
    return false;
  }

}
