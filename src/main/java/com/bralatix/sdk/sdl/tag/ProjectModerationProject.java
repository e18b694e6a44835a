package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.ProjectTag;

/**
 * projectModerationProject is about finding the "current project" for the purpose of comment moderation. It will return
 * #current.Project.defaultProjectForComments.
 */
public class ProjectModerationProject extends ProjectTag {
  public ProjectModerationProject(Configuration config) {
    super(config);
  }

  /**
   * The project comes only from the scope variable, never from attributes. With no project in
   * scope this returns null, so isTrue is false and the current project is left unchanged.
   */
  protected Project getProject( Scope scope ) {
     Project proj = scope.getCurrentProject();
     if ( proj != null )
       proj = proj.getDefaultProjectForComments(scope.getContext());
     return proj;
  }
}
