/*
 * Evaluates to whether the ProjectPermissions stored under "current.ProjectPermissions" allow
 * posting a comment, as a boolean tag condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.ProjectPermissions.
 *
 */
public final class ProjectPermissions_PostComment extends BooleanTag
{
   // From com.bralatix.sdk.ProjectPermissions.canPostComment()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return ((com.bralatix.sdk.ProjectPermissions)scope.getVariable("current.ProjectPermissions", com.bralatix.sdk.ProjectPermissions.class)).canPostComment();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      // Reached only after one of the catches has logged. Errors therefore read as the comment
      // permission being absent.
      return false;
   }
}
