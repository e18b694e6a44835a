/*
 * Evaluates, for a boolean tag, to whether the ProjectPermissions in "current.ProjectPermissions"
 * grant read permission.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.ProjectPermissions.
 *
 */
public final class ProjectPermissions_Read extends BooleanTag
{
   // From com.bralatix.sdk.ProjectPermissions.canRead()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return ((com.bralatix.sdk.ProjectPermissions)scope.getVariable("current.ProjectPermissions", com.bralatix.sdk.ProjectPermissions.class)).canRead();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      // Any runtime failure during the lookup is logged first and then yields false, the same
      // result as a denied read.
      return false;
   }
}
