package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * True when the selected or current project is configured to show the name of the project on its newspage.
 */
public class ProjectShowNewspageTitle extends BooleanTag {
    public ProjectShowNewspageTitle(Configuration config) {
        super(config);
    }


  public boolean isTrue( Scope scope ) {
    // A project that is missing or invalid counts as not showing the title.
    Project project = ProjectTag.getProjectFromScopeOrJournalRequest(scope);
    if ( project != null && project.isValid() )
      return project.getSettings( scope.getContext() ).getShowNewspageTitle();
    return false;
  }

}
