/*
 * Entries tag that lists a project's roots. The project comes from the proj attribute or else the
 * journal request, getFqid hands the parent the project's "roots" setting string, and getType
 * marks the result as multiple entries.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.query.tag.Entries;

/**
 *  Display the roots associated with a selected or current project.
 */
public class ProjectRoots extends Entries {
    public ProjectRoots(Configuration config) {
        super(config);
    }


  public String getType(Scope scope) {
    return "multi";
  }

  /**
   * Returns the fqids of the roots associated with the project.
   */
  public String getFqid(Scope scope) {
    // Stays empty when no valid project is found, whereas a valid project without a "roots"
    // setting gets the null default instead.
    String ret = "";
    Project proj = ProjectRoots.getProject( this, scope );
    if ( proj != null && proj.isValid() ) {
      ProjectSettings settings = proj.getSettings(scope.getContext());
      ret = SimpleProperties.loadString(settings, "roots", (String)null );
    }
    return ret;
  }

  public static final Project getProject(Tag tag, Scope scope) {
    String proj = tag.getAttributeValue("proj", scope, null);
    // The first project created from the proj attribute is used; a null or empty result falls back
    // to the journal request's project, as does a missing attribute. ProjectHasRoots resolves its
    // project through this method as well.
    if ( proj != null ) {
      Context context = scope.getContext();
      Project[] projs = context.getSdkFactory().createProjects(context, proj, false);
      if (projs != null && projs.length > 0)
        return projs[0];
    }
    return scope.getCurrentJournalRequest().getProject();
  }

  public String getProj(Scope scope) {
    String proj = getAttributeValue("proj", scope, null);
    if (proj == null) {
      proj = scope.getCurrentJournalRequest().getProject().getName();
    }
    return proj;
  }

}
