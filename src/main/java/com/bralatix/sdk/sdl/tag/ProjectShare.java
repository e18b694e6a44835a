package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.tag.ProjectTag;

/** 
 * For the current project (from scope or the journal request),
 * set the corresponding shared files file reference for use later
 * in the template.
 */

public class ProjectShare extends BooleanScopeTag {
    public ProjectShare(Configuration config) {
        super(config);
    }

  
  public boolean isTrue(Scope scope) {
    try {
      File share = null;
      // The project comes from scope first, then from the journal request. Both the share and the
      // project are stored in scope only when getShare succeeds.
      Project project = scope.getCurrentProject();
      if ( project == null ) {
        project = scope.getCurrentJournalRequest().getProject();
      }
      if ( project != null ) {
        try {
          share = project.getShare( scope.getContext() );
          FileTag.setCurrentFile(scope, share);
          scope.setCurrentProject(project);
        } catch ( MessageException e ) {
          // ignore this, but throw if the user wants it thrown.
          String denied = getAttributeValue( ATTR_DENIED, scope, DENIED_VALUE_IGNORE );
          // Any attribute value other than "error" counts as ignore. The rethrown exception is
          // then caught and logged by the outer catch, so the tag still returns false.
          if ( denied.equals( DENIED_VALUE_ERROR ) )
            throw e;
        }
      }
      // When access is denied and ignored, share stays null and the tag is false.
      return share != null;
    } catch ( Exception e ) {
      // this is a serious error. log it and don't continue.
      Debug.logError(e, "Unexpected exception in ProjectShare SDL tag.");
      return false;
    }
  }

  /**
   * The name of the attribute that indicates whether or not to throw an exception when a user doesn't have permission
   * to see the share.
   */
  public static final String ATTR_DENIED = "denied";
  public static final String DENIED_VALUE_IGNORE = "ignore";
  public static final String DENIED_VALUE_ERROR = "error";

}
