/*
 * Evaluates to whether the ProjectPermissions held in "current.ProjectPermissions" allow erasing,
 * for use as a boolean tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.ProjectPermissions.
 *
 */
public final class ProjectPermissions_Erase extends BooleanTag
{
   // From com.bralatix.sdk.ProjectPermissions.canErase()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return ((com.bralatix.sdk.ProjectPermissions)scope.getVariable("current.ProjectPermissions", com.bralatix.sdk.ProjectPermissions.class)).canErase();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      // False after any logged failure, so a missing permissions object gives the same answer as a
      // denied erase permission.
      return false;
   }
}
