/*
 * Scope tag that looks up the share folder of the current project, or of the journal request's
 * project, puts it on the scope as the current file along with the project, and is true only when
 * a share was obtained.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;

/**
 * Places the project share folder on the scope variable stack.
 * 
 */
public class ProjectShareFolderTag extends BooleanScopeTag {

  static public final String ATTR_DENIED        = "denied";

  static public final String DENIED_VALUE_IGNORE = "ignore";
  static public final String DENIED_VALUE_ERROR  = "error";

  public ProjectShareFolderTag(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    try {
      File share = null;
      Project project = scope.getCurrentProject();
      if (project == null) {
        project = scope.getCurrentJournalRequest().getProject();
      }
      if (project != null) {
        try {
          share = project.getShare(scope.getContext());
          // These lines run only after getShare succeeds, so a denied share leaves the scope
          // unchanged.
          FileTag.setCurrentFile(scope, share);
          scope.setCurrentProject(project);
        } catch (MessageException e) {
          // A MessageException is swallowed unless the denied attribute equals error; the default,
          // ignore, leaves the tag false.
          String denied = getAttributeValue(ATTR_DENIED, scope, DENIED_VALUE_IGNORE);
          if (denied.equals(DENIED_VALUE_ERROR)) {
            throw e;
          }
        }
      }
      return share != null;
    } catch (Exception e) {
      Debug.logError(e, "Unexpected exception in ProjectShare SDL tag.");
    }
    return false;
  }
}
